/*
 * A stateless singleton function that maps a Column to its physicalName string.
 */
package ai.garrovio.backend.db.common.sqlBuilder

internal object QueriesCheckExcessiveIndicesExcessiveIndicesClosure2x1 : (Column) -> String {
    override fun invoke(column: Column) = column.physicalName
}
