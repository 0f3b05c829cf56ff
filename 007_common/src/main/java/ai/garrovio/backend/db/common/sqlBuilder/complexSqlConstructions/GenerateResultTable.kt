/*
 * Builds a throwaway table description on a "temporary" path whose columns copy the logical names
 * and types of the given source columns, in the same order.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.core.graph.introspection.kind.enums.TableType

fun  generateResultTable(
    sourceTableColumns:List<Column>
): Table {
    val path = DBUnitPath("temporary", null, null, TableType.TABLE)
    val resultTable = object : Table(path) {}
    // The index prefix keeps repeated physical names apart: ID at positions 0 and 3 registers as
    // 0ID and 3ID.
    sourceTableColumns.forEachIndexed { i, column ->
        resultTable.registerColumn(
            i.toString() + column.physicalName,
            column.logicalName,
            column.columnType
        )
    }
    return resultTable
}
