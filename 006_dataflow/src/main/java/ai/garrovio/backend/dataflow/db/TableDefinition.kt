/*
 * Keeps a table together with its physical schema, preview fields, fetch id and node id. The
 * factory copies each of these out of a run's table info unchanged.
 */
package ai.garrovio.backend.dataflow.db

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.repositories.jobrun.RunTableInfo
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.NodeId

data class TableDefinition(
    val table: Table,
    val physicalSchema: PhysicalTableSchema,
    val previewFields: List<FieldInfo>,
    val fetchId: FetchId,
    val nodeId: NodeId,
) {
    companion object {
        /**
         * Table and physical schema come from physicalTable, preview fields from schema, and the
         * two ids straight from the run info.
         */
        fun fromRunInfo(runTableInfo: RunTableInfo): TableDefinition = TableDefinition(
            runTableInfo.physicalTable.table,
            runTableInfo.physicalTable.physicalTableSchema,
            runTableInfo.schema.previewFields,
            runTableInfo.fetchId,
            runTableInfo.nodeId
        )
    }
}
