package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType

/**
 * A part of a SQL statement. Expressions carry no value type: they render themselves as SQL text
 * through a [QueryBuilder] (and the dialect of its database), and describe their children to the [Optimizer]
 * through [copyWith], [forEachSubExpression] and [equalTo].
 */
abstract class Expression {
    /** Whether the expression may evaluate to NULL. */
    open val nullable: Boolean get() = true

    /** Whether evaluating the expression reads more than its row (a subquery, a sequence...). */
    open val hasSideEffects: Boolean get() = false

    abstract fun toQueryBuilder(queryBuilder: QueryBuilder)

    /** Structural equality: the same expression built twice is equal to itself. */
    open fun equalTo(other: Any?): Boolean = this === other

    /** This expression with each direct child replaced by [transformer]'s result. Leaves return themselves. */
    open fun copyWith(transformer: (Expression) -> Expression): Expression = this

    /** Calls [transformer] on each direct child. */
    open fun forEachSubExpression(transformer: (Expression) -> Unit) {}

    /** Applies [rule] to every node of the tree, children first. */
    fun applyRule(rule: (Expression) -> Expression): Expression = rule(copyWith { it.applyRule(rule) })

    /** The SQL of this expression for [db], arguments written inline. */
    fun toString(db: Database): String = QueryBuilder(db, false).append(this).toString()

    override fun equals(other: Any?): Boolean = equalTo(other)

    override fun hashCode(): Int = javaClass.hashCode()

    companion object {
        /** Builds with the operators of [ExpressionBuilder]. */
        inline fun <T> build(body: ExpressionBuilder.() -> T): T = ExpressionBuilder.body()
    }
}

/** The first expression of the tree (this one included) that matches [predicate]. */
fun Expression.findChild(predicate: (Expression) -> Boolean): Expression? {
    if (predicate(this)) return this
    var found: Expression? = null
    forEachSubExpression { child -> if (found == null) found = child.findChild(predicate) }
    return found
}

/** An expression whose SQL type is known. */
abstract class ExpressionWithColumnType : Expression() {
    abstract val columnType: IColumnType

    override val nullable: Boolean get() = columnType.nullable
}

/** An expression that has a name for users, such as a column. */
interface ExpressionWithName<out T : Expression> {
    val logicalName: String
}

/** An expression that is more than a value or a column: a subquery, a window, a SQL construct. */
interface ComplexExpression

/** A SQL function call. */
abstract class Function : Expression()

/**
 * An expression with the type of its value: the [type] of the expression language
 * and the [columnType] that holds it in SQL (either may be unknown).
 */
class ExpressionWithType(
    val expression: Expression,
    val type: ExpressionType?,
    val columnType: IColumnType?,
) {
    constructor(expression: Expression, columnType: IColumnType?) : this(expression, columnType?.type, columnType)

    constructor(expression: Expression, expressionType: ExpressionType) :
        this(expression, expressionType, exprTypeToColumnType(expressionType, true))

    /** An expression that knows its own SQL type keeps it. */
    constructor(expression: Expression) : this(expression, (expression as? ExpressionWithColumnType)?.columnType)

    fun copyWith(transformer: (Expression) -> Expression): ExpressionWithType =
        ExpressionWithType(transformer(expression), type, columnType)

    override fun toString(): String = "$expression: ${type ?: columnType}"
}

/** This literal with its own type. */
@JvmName("withOwnType")
fun Literal.withType(): ExpressionWithType = ExpressionWithType(this)

/** [literal] with its own type. */
fun withType(literal: Literal): ExpressionWithType = ExpressionWithType(literal)

/** This expression with the [type] of its value. */
infix fun Expression.withType(type: ExpressionType): ExpressionWithType = ExpressionWithType(this, type)

/** [expr] cast to [type], with that type. */
fun castWithType(expr: ExpressionWithType, type: FieldType): ExpressionWithType = ExpressionWithType(Cast(expr, type), type)

/**
 * [delegate] named [alias] in a select list. Elsewhere (GROUP BY, ORDER BY) [aliasOnlyExpression] stands for it.
 */
class ExpressionAlias(val delegate: Expression, val alias: String) : Expression() {
    override val nullable: Boolean get() = delegate.nullable
    override val hasSideEffects: Boolean get() = delegate.hasSideEffects

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        append(delegate, " ", db.identifierManager.quoteTokenIfPossible(alias))
    }

    /** The alias alone. */
    fun aliasOnlyExpression(): Expression = object : Expression() {
        override val nullable: Boolean get() = delegate.nullable

        override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
            append(db.identifierManager.quoteTokenIfPossible(alias))
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression = ExpressionAlias(transformer(delegate), alias)

    override fun forEachSubExpression(transformer: (Expression) -> Unit) = transformer(delegate)

    override fun equalTo(other: Any?): Boolean =
        other is ExpressionAlias && alias == other.alias && delegate.equalTo(other.delegate) || super.equalTo(other)

    override fun toString(): String = "$delegate as $alias"
}

fun Expression.alias(alias: String): ExpressionAlias = ExpressionAlias(this, alias)
