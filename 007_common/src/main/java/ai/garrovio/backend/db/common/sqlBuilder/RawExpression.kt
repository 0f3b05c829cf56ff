/*
 * Holds a SQL fragment that is appended verbatim. It is typed as text unless a column type is
 * given.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class RawExpression(val expr: String, _columnType: IColumnType?) : ExpressionWithColumnType(), ComplexExpression {

    override val columnType: IColumnType = _columnType ?: textColumnType

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { append(expr) }

    /**
     * Equality compares the fragment text and the column type, then falls back to the base
     * comparison.
     */
    override fun equalTo(other: Any?): Boolean = other is RawExpression && expr == other.expr && columnType == other.columnType || super.equalTo(other)

    override fun toString(): String = "RawExpression($expr)"

    /**
     * It has no sub-expressions, so transforming it returns the same instance.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression = this

    override fun forEachSubExpression(transformer: ((Expression) -> Unit)) {}
}
