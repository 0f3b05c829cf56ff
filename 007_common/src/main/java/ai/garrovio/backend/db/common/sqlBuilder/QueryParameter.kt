/*
 * Wraps a value with its column type as a bound argument, so the SQL gets a registered parameter
 * rather than the value's text.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class QueryParameter(val value: Any, private val sqlType: IColumnType) : Expression() {
    override val nullable: Boolean = false
    override val hasSideEffects: Boolean = false

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        registerArgument(sqlType, value)
    }

    /**
     * Two parameters are equal when their value and type both match; otherwise the base comparison
     * decides.
     */
    override fun equalTo(other: Any?): Boolean = other is QueryParameter && value == other.value && sqlType == other.sqlType || super.equalTo(other)

    override fun forEachSubExpression(transformer: ((Expression) -> Unit)) {}

}
