/*
 * Renders any binary infix operator between two operands, so SQL operators without a dedicated
 * class can still be built. Nullability and side effects are true if either operand has them.
 */
package ai.garrovio.backend.db.common.sqlBuilder

open class CustomOperator(
    val operatorName: String,
    val expr1: Expression,
    val expr2: Expression
) : Function() {

    override val nullable: Boolean = expr1.nullable || expr2.nullable

    override val hasSideEffects: Boolean = expr1.hasSideEffects || expr2.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        // With operatorName "LIKE" this writes (a LIKE b), and the outer parentheses keep the
        // operator's precedence from mixing with the surrounding SQL.
        queryBuilder { append('(', expr1, ' ', operatorName, ' ', expr2, ')') }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return CustomOperator(operatorName, transformer(expr1), transformer(expr2))
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr1)
        transformer(expr2)
    }

    override fun equalTo(other: Any?): Boolean {
        return other is CustomOperator && expr1.equalTo(other.expr1) && expr2.equalTo(other.expr2) && operatorName == other.operatorName || super.equalTo(other)
    }

    override fun toString() = "($expr1 $operatorName $expr2)"
}
