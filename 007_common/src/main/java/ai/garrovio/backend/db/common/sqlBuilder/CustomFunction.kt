/*
 * Models a SQL call of a named function over argument expressions. toQueryBuilder writes the name,
 * then the arguments, inside parentheses unless argWithBrackets is false. Nullability and side
 * effects default to true when any argument has them.
 */
package ai.garrovio.backend.db.common.sqlBuilder

open class CustomFunction(
    val functionName: String,
    vararg val expr: Expression,
    override val nullable: Boolean = expr.any { it.nullable },
    override val hasSideEffects: Boolean = expr.any { it.hasSideEffects },
    // When false the arguments are written without surrounding parentheses
    val argWithBrackets: Boolean = true
) : Function() {

    constructor(
        functionName: String,
        expr: List<Expression>
    ) : this(
        functionName,
        *expr.toTypedArray()
    )

    // Rebuilds the call with each argument passed through transformer. The current nullable and
    // hasSideEffects values are carried over, not recomputed from the new arguments.
    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        val expressions = expr.map { transformer(it) }.toTypedArray()
        return CustomFunction(functionName, *expressions, nullable = nullable, hasSideEffects = hasSideEffects, argWithBrackets = argWithBrackets)
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        expr.forEach { transformer(it) }
    }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            append(functionName)
            if (argWithBrackets) append('(')
            expr.asList().appendTo { +it }
            if (argWithBrackets) append(')')
        }
    }

    override fun equalTo(other: Any?): Boolean {
        if (other is CustomFunction) {
            // && binds tighter than ||, so a match on name and every argument pair, in order,
            // returns true; otherwise the base comparison decides.
            return expr.size == other.expr.size && expr.zip(other.expr).all { (e1, e2) -> e1.equalTo(e2) } && functionName == other.functionName || super.equalTo(other)
        }
        return super.equalTo(other)
    }

    // Always shows parentheses and ", " separators, even when argWithBrackets is false.
    override fun toString() = "$functionName(${expr.joinToString(", ")})"
}
