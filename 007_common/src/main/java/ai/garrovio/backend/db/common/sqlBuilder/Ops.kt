/*
 * Models SQL conditions and functions as expression nodes: comparisons, BETWEEN, null tests, AND,
 * EXISTS, IN lists, CASE and the COALESCE, CONCAT, LOWER and UPPER functions. Each node writes its
 * SQL into a QueryBuilder in toQueryBuilder. Nested conditions go through appendOperand, so they
 * are wrapped in parentheses. Each node works out nullable and hasSideEffects from its children,
 * and rebuilds itself in copyWith by passing every direct child through a transformer. Most nodes
 * visit the same children in forEachSubExpression. Structural comparison happens in equalTo, which
 * falls back to super.equalTo when the fields differ.
 */
@file:JvmName("Ops")

package ai.garrovio.backend.db.common.sqlBuilder

/** Writes [operand], in parentheses when it is itself a condition, so that the operators keep their meaning. */
internal fun QueryBuilder.appendOperand(operand: Expression) {
    // Only Op nodes are wrapped, so EqOp(a, AndOp([b, c])) renders as `a = (b AND c)`. Any other
    // expression, such as a Coalesce, is written bare.
    if (operand is Op) append("(", operand, ")") else append(operand)
}

/** [expr1] compared with [expr2] by the SQL operator [opSign]. */
open class ComparisonOp(val expr1: Expression, val expr2: Expression, val opSign: String) : Op() {
    override val nullable: Boolean get() = expr1.nullable || expr2.nullable
    override val hasSideEffects: Boolean get() = expr1.hasSideEffects || expr2.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        appendOperand(expr1)
        append(" $opSign ")
        appendOperand(expr2)
    }

    /**
     * This builds a plain ComparisonOp, so each subclass overrides copyWith to keep its own class
     * in the copy.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        ComparisonOp(transformer(expr1), transformer(expr2), opSign)

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr1)
        transformer(expr2)
    }

    /**
     * The class is not checked here, so EqOp(a, b) equals ComparisonOp(a, b, "=") by this test.
     * Operand order matters: a = b differs from b = a.
     */
    override fun equalTo(other: Any?): Boolean =
        other is ComparisonOp && opSign == other.opSign && expr1.equalTo(other.expr1) && expr2.equalTo(other.expr2) ||
            super.equalTo(other)

    /**
     * This debug text is not the SQL: it uses no placeholders and always adds parentheses.
     */
    override fun toString(): String = "($expr1 $opSign $expr2)"
}

class EqOp(expr1: Expression, expr2: Expression) : ComparisonOp(expr1, expr2, "=") {
    override fun copyWith(transformer: (Expression) -> Expression): Expression = EqOp(transformer(expr1), transformer(expr2))
}

class LessOp(expr1: Expression, expr2: Expression) : ComparisonOp(expr1, expr2, "<") {
    override fun copyWith(transformer: (Expression) -> Expression): Expression = LessOp(transformer(expr1), transformer(expr2))
}

class LikeOp(expr1: Expression, expr2: Expression) : ComparisonOp(expr1, expr2, "LIKE") {
    override fun copyWith(transformer: (Expression) -> Expression): Expression = LikeOp(transformer(expr1), transformer(expr2))
}

/** [expr] between [from] and [to], both included. */
class Between(val expr: Expression, val from: Expression, val to: Expression) : Op() {
    override val nullable: Boolean get() = expr.nullable || from.nullable || to.nullable
    override val hasSideEffects: Boolean get() = expr.hasSideEffects || from.hasSideEffects || to.hasSideEffects

    /**
     * Op bounds are parenthesized, so an AND inside a bound cannot merge with the AND of BETWEEN.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        appendOperand(expr)
        append(" BETWEEN ")
        appendOperand(from)
        append(" AND ")
        appendOperand(to)
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        Between(transformer(expr), transformer(from), transformer(to))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
        transformer(from)
        transformer(to)
    }

    override fun equalTo(other: Any?): Boolean =
        other is Between && expr.equalTo(other.expr) && from.equalTo(other.from) && to.equalTo(other.to) || super.equalTo(other)
}

class IsNullOp(val expr: Expression) : Op() {
    /**
     * IS NULL always yields true or false, even when expr is NULL.
     */
    override val nullable: Boolean get() = false
    override val hasSideEffects: Boolean get() = expr.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        appendOperand(expr)
        append(" IS NULL")
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = IsNullOp(transformer(expr))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = transformer(expr)

    override fun equalTo(other: Any?): Boolean = other is IsNullOp && expr.equalTo(other.expr) || super.equalTo(other)

    override fun toString(): String = "($expr is null)"
}

class IsNotNullOp(val expr: Expression) : Op() {
    /**
     * IS NOT NULL likewise yields only true or false.
     */
    override val nullable: Boolean get() = false
    override val hasSideEffects: Boolean get() = expr.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        appendOperand(expr)
        append(" IS NOT NULL")
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = IsNotNullOp(transformer(expr))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = transformer(expr)

    override fun equalTo(other: Any?): Boolean = other is IsNotNullOp && expr.equalTo(other.expr) || super.equalTo(other)

    override fun toString(): String = "($expr is not null)"
}

/** [expressions] joined by the boolean [operator]; [execute] computes the result from constant operands. */
abstract class CompoundBooleanOp(private val operator: String, val expressions: List<Expression>) : Op() {
    init {
        // An empty list throws IllegalArgumentException at construction.
        require(expressions.isNotEmpty()) { "$operator needs at least one operand" }
    }

    override val nullable: Boolean get() = expressions.any { it.nullable }
    override val hasSideEffects: Boolean get() = expressions.any { it.hasSideEffects }

    /**
     * Takes operand values that are already evaluated. For AndOp, [true, false] gives false.
     */
    abstract fun execute(expressions: List<Boolean>): Boolean

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // The operator string carries its own spaces. AndOp([a = 1, b < 2]) renders `(a = 1) AND
        // (b < 2)`.
        expressions.appendTo(this, operator) { appendOperand(it) }
    }

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = expressions.forEach(transformer)

    /**
     * The javaClass check keeps two different subclasses with the same operands from being equal.
     * The comparison is order-sensitive.
     */
    override fun equalTo(other: Any?): Boolean =
        other is CompoundBooleanOp && javaClass == other.javaClass && expressions.size == other.expressions.size &&
            expressions.zip(other.expressions).all { (e1, e2) -> e1.equalTo(e2) } || super.equalTo(other)

    override fun toString(): String = expressions.joinToString(operator, "(", ")")
}

/** All of [expressions] hold. */
class AndOp(expressions: List<Expression>) : CompoundBooleanOp(" AND ", expressions) {
    /**
     * Uses `all`, so a single false operand makes the result false.
     */
    override fun execute(expressions: List<Boolean>): Boolean = expressions.all { it }
    override fun copyWith(transformer: (Expression) -> Expression): Expression = AndOp(expressions.map(transformer))
}

/** Whether [query] returns a row. */
class Exists(val query: Query) : Op() {
    override val nullable: Boolean get() = false
    /**
     * This is reported as true whatever the query contains.
     */
    override val hasSideEffects: Boolean get() = true

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        append("EXISTS (")
        // The subquery writes into this same builder, so its placeholders join args in order
        // between the outer ones.
        query.appendSQL(this)
        append(")")
    }

    /**
     * The queries are compared with ==, not structurally with equalTo.
     */
    override fun equalTo(other: Any?): Boolean = other is Exists && query == other.query || super.equalTo(other)

    /**
     * This fixed text does not show the subquery.
     */
    override fun toString(): String = "exists('somequery')"
}

/** Whether [expr] is ([isInList]) or is not one of [list]. */
class InListOrNotInListOp(val expr: Expression, val list: List<Expression>, val isInList: Boolean = true) : Op() {
    override val nullable: Boolean get() = expr.nullable || list.any { it.nullable }
    override val hasSideEffects: Boolean get() = expr.hasSideEffects || list.any { it.hasSideEffects }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        appendOperand(expr)
        // Items in the list are written without parentheses. An empty list renders as `IN ()`.
        append(if (isInList) " IN " else " NOT IN ")
        list.appendTo(this, prefix = "(", postfix = ")") { append(it) }
    }

    /**
     * The copy keeps isInList, so a NOT IN stays a NOT IN.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        InListOrNotInListOp(transformer(expr), list.map(transformer), isInList)

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        transformer(expr)
        list.forEach(transformer)
    }

    /**
     * Equality needs the same flag and the same items in the same order.
     */
    override fun equalTo(other: Any?): Boolean =
        other is InListOrNotInListOp && isInList == other.isInList && expr.equalTo(other.expr) && list.size == other.list.size &&
            list.zip(other.list).all { (e1, e2) -> e1.equalTo(e2) } || super.equalTo(other)
}

/** [op1] AND [op2], flattening operands that already are AND. */
fun and(op1: Expression, op2: Expression): Op = op1 and op2

/** [op1] OR [op2], flattening operands that already are OR. */
fun or(op1: Expression, op2: Expression): Op = op1 or op2

/**
 * `CASE [value] WHEN cond THEN result ... ELSE elseResult END`. Without a [CaseWhen.value] each condition is
 * a boolean; with one, each condition is compared with it.
 */
class CaseWhenElse(val caseWhen: CaseWhen, val elseResult: Expression) : Op() {
    /**
     * Each (condition, result) pair is passed in order to When inside the new CaseWhen. copyWith
     * rebuilds through this constructor.
     */
    constructor(conditions: List<Pair<Expression, Expression>>, elseExpr: Expression, value: Expression? = null) :
        this(CaseWhen(value).apply { conditions.forEach { (cond, result) -> When(cond, result) } }, elseExpr)

    /**
     * Only the results and the ELSE branch decide nullability; conditions do not.
     */
    override val nullable: Boolean get() = elseResult.nullable || caseWhen.cases.any { it.result.nullable }
    /**
     * Side effects count from the compared value, every condition, every result and the ELSE
     * branch.
     */
    override val hasSideEffects: Boolean
        get() = elseResult.hasSideEffects || caseWhen.value?.hasSideEffects == true ||
            caseWhen.cases.any { it.cond.hasSideEffects || it.result.hasSideEffects }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        append("CASE")
        // With a value, `CASE v WHEN 1 THEN x ELSE y END` compares v with each condition. Without
        // one, each condition is a boolean test.
        caseWhen.value?.let { append(" ", it) }
        caseWhen.cases.forEach { append(" WHEN ", it.cond, " THEN ", it.result) }
        append(" ELSE ", elseResult, " END")
    }

    /**
     * The transformer is called here on the cases first, then ELSE, then the value.
     * forEachSubExpression visits the value first, which matters for a stateful transformer.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression =
        CaseWhenElse(caseWhen.cases.map { transformer(it.cond) to transformer(it.result) }, transformer(elseResult), caseWhen.value?.let(transformer))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) {
        caseWhen.value?.let(transformer)
        caseWhen.cases.forEach {
            transformer(it.cond)
            transformer(it.result)
        }
        transformer(elseResult)
    }

    override fun equalTo(other: Any?): Boolean =
        other is CaseWhenElse && caseWhen.equalsTo(other.caseWhen) && elseResult.equalTo(other.elseResult) || super.equalTo(other)

    override fun toString(): String =
        "case(${caseWhen.value ?: ""} ${caseWhen.cases.joinToString { "${it.cond} -> ${it.result}" }} else $elseResult)"
}

/** The first of [values] that is not NULL. */
class Coalesce(val values: List<Expression>) : Function() {
    /**
     * Lets callers write Coalesce(a, b) without building a list.
     */
    constructor(vararg values: Expression) : this(values.toList())

    /**
     * The result is NULL only if every value can be NULL. Coalesce(nullableColumn, literal) is not
     * nullable when the literal is not nullable.
     */
    override val nullable: Boolean get() = values.all { it.nullable }
    override val hasSideEffects: Boolean get() = values.any { it.hasSideEffects }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // Values are written bare inside `COALESCE(...)`.
        values.appendTo(this, prefix = "COALESCE(", postfix = ")") { append(it) }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = Coalesce(values.map(transformer))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = values.forEach(transformer)

    override fun equalTo(other: Any?): Boolean =
        other is Coalesce && values.size == other.values.size && values.zip(other.values).all { (e1, e2) -> e1.equalTo(e2) } ||
            super.equalTo(other)

    override fun toString(): String = "coalesce(${values.joinToString()})"
}

/** The texts of [expr] joined, with [separator] between them. */
class Concat(val separator: String, vararg expr: Expression) : Function() {
    /**
     * Copies the vararg into a new array that this node holds.
     */
    val expr: Array<Expression> = arrayOf(*expr)

    override val nullable: Boolean get() = expr.any { it.nullable }
    override val hasSideEffects: Boolean get() = expr.any { it.hasSideEffects }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // With an empty separator, the expressions render as `CONCAT(a, b)`.
        if (separator.isEmpty()) {
            expr.toList().appendTo(this, prefix = "CONCAT(", postfix = ")") { append(it) }
        } else {
            // The separator is written inline even when prepared. Each single quote is doubled so
            // it stays one literal: `it's` becomes `'it''s'`.
            append("CONCAT_WS('", separator.replace("'", "''"), "', ")
            expr.toList().appendTo(this) { append(it) }
            append(")")
        }
    }

    /**
     * The copy keeps the separator and transforms every expression in order.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression = Concat(separator, *expr.map(transformer).toTypedArray())

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = expr.forEach(transformer)

    /**
     * Separators must match, along with every expression in order.
     */
    override fun equalTo(other: Any?): Boolean =
        other is Concat && separator == other.separator && expr.size == other.expr.size &&
            expr.zip(other.expr).all { (e1, e2) -> e1.equalTo(e2) } || super.equalTo(other)

    /**
     * This debug text leaves out the separator.
     */
    override fun toString(): String = "concat(${expr.joinToString()})"
}

/**
 * Renders `LOWER(expr)` and keeps the nullability and side effects of expr.
 */
class LowerCase(val expr: Expression) : Function() {
    override val nullable: Boolean get() = expr.nullable
    override val hasSideEffects: Boolean get() = expr.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { append("LOWER(", expr, ")") }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = LowerCase(transformer(expr))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = transformer(expr)

    override fun equalTo(other: Any?): Boolean = other is LowerCase && expr.equalTo(other.expr) || super.equalTo(other)

    override fun toString(): String = "lower($expr)"
}

/**
 * Renders `UPPER(expr)` and keeps the nullability and side effects of expr.
 */
class UpperCase(val expr: Expression) : Function() {
    override val nullable: Boolean get() = expr.nullable
    override val hasSideEffects: Boolean get() = expr.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { append("UPPER(", expr, ")") }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = UpperCase(transformer(expr))

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = transformer(expr)

    override fun equalTo(other: Any?): Boolean = other is UpperCase && expr.equalTo(other.expr) || super.equalTo(other)

    override fun toString(): String = "upper($expr)"
}

/**
 * Factory that returns a new LowerCase around expr.
 */
fun lowerCase(expr: Expression): LowerCase = LowerCase(expr)
