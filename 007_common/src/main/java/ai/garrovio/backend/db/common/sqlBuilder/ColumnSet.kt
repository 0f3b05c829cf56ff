/*
 * Base for selectable and joinable sources, acting as its own source and exposing its columns as
 * its fields. Subclasses fill the protected column list and render themselves through describe.
 * Join helpers wrap this set and another in a Join, and slice narrows it to chosen expressions.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.core.graph.introspection.kind.enums.JoinKind

abstract class ColumnSet : FieldSet {
    override val source: ColumnSet
        get() = this

    open val columns: List<Column>
        get() = _columns

    /**
     * Backing list that subclasses fill; columns exposes it as a read-only List unless overridden.
     */
    protected val _columns: MutableList<Column> = mutableListOf()

    override val fields: List<Expression>
        get() = columns

    abstract fun describe(queryBuilder: QueryBuilder)

    /**
     * Only this overload passes explicit column pairs and an extra constraint; the shortcut
     * helpers below pass neither.
     */
    open fun join(
        otherTable: ColumnSet,
        joinKind: JoinKind,
        joinColumns: Array<Pair<Expression, Expression>>? = null,
        additionalConstraint: (ExpressionBuilder.() -> Op)? = null,
    ): Join = Join(this, otherTable, joinColumns, joinKind, additionalConstraint)

    open fun innerJoin(otherTable: ColumnSet): Join = Join(this, otherTable, JoinKind.INNER)
    open fun leftJoin(otherTable: ColumnSet): Join = Join(this, otherTable, JoinKind.LEFT)
    open fun rightJoin(otherTable: ColumnSet): Join = Join(this, otherTable, JoinKind.RIGHT)
    open fun fullJoin(otherTable: ColumnSet): Join = Join(this, otherTable, JoinKind.FULL)
    open fun crossJoin(otherTable: ColumnSet): Join = Join(this, otherTable, JoinKind.CROSS)

    fun slice(vararg columns: Expression): FieldSet {
        return Slice(this, columns.toList())
    }

    fun slice(columns: List<Expression>): FieldSet {
        return Slice(this, columns)
    }
}
