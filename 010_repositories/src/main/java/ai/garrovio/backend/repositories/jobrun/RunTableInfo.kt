/*
 * Describes one fetched table of a run, keyed by its FetchId. It derives a file name and the
 * physical Table definitions from the mutable schema fields, recomputing them on every access.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.types.api.Info
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.backend.repositories.user.tables.UserTableId

interface RunTableInfo : Info<FetchId> {
    /**
     * Satisfies Info's id by returning fetchId, so the two always agree.
     */
    override val id: FetchId
        get() = fetchId

    val fetchId: FetchId

    val nodeId: NodeId

    val nodeHash: HashId

    var schema: LogicalTableSchema

    var physicalTableSchema: PhysicalTableSchema

    val userTableId : UserTableId

    val dbUnitPath : DBUnitPath

    /**
     * Built from the string form of userTableId with a .json suffix.
     */
    val fileName: String
        get() {
            return "${userTableId}.json"
        }


    /**
     * TableManager rebuilds this on each read and nothing is cached, so a reassigned
     * physicalTableSchema shows up immediately.
     */
    val table
        get() = TableManager.toTable(physicalTableSchema , dbUnitPath)

    /**
     * Built like table but from only the schema's non-preview fields; CreatedTable generates its
     * creation SQL from this form.
     */
    val tableWithoutPreviewFields : Table
        get() =  TableManager.toTable(PhysicalTableSchema(physicalTableSchema.nonPreviewFields), dbUnitPath)

    /**
     * Each access calls both table getters anew and pairs the results with the schema they came
     * from.
     */
    val physicalTable : PhysicalTable
        get() = PhysicalTable(
            table = table,
            tableWithoutPreviewFields = tableWithoutPreviewFields,
            physicalTableSchema = physicalTableSchema
        )
}
