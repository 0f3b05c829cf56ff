/*
 * Re-declares a column with the same table and names but a non-nullable type.
 */
package ai.garrovio.backend.db.common.sqlBuilder

class NonNullableColumn(val column: Column) : Column(
	column.table,
	column.physicalName,
	column.logicalName,
	column.columnType.nonNullable()
) {
	override fun toString() = "nonNullable_$physicalName"
}
