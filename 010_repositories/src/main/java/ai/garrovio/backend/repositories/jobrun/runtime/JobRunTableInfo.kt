/*
 * Holds one table record of a job run and exposes it through the RunTableInfo interface, with
 * kotlinx serialization support. The fetch id is derived from the job run table id, the node hash
 * is fixed, and withId builds a copy carrying a new id.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.repositories.jobrun.RunTableInfo
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.ConnectorIdSerializer
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.JobRunTableId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

@Serializable
data class JobRunTableInfo(
    val jobRunTableId: JobRunTableId,
    val jobRunId: JobRunId,
    override val nodeId: NodeId,
    override var schema: LogicalTableSchema,
    override var physicalTableSchema: PhysicalTableSchema,
    override val userTableId: UserTableId,
    override val dbUnitPath: DBUnitPath,
    @Serializable(with = ConnectorIdSerializer::class)
    val connectorId: ConnectorId?,
    var isDeleted: Boolean,
) : RunTableInfo {
    /**
     * Computed once at construction from the row id, so jobRunTableId.id 42 gives
     * FetchId.fromInt(42); copy() reruns the constructor, so withId refreshes it too.
     */
    override val fetchId: FetchId = FetchId.fromInt(jobRunTableId.id)
    /**
     * A getter with no backing field, so every instance reports HashId.production whatever its
     * node.
     */
    override val nodeHash: HashId
        get() = HashId.production

    /**
     * Replaces only the id; the other fields, including the mutable schemas and isDeleted, carry
     * over at their current values.
     */
    override fun withId(id: Int): JobRunTableInfo {
        return copy(jobRunTableId = JobRunTableId(id))
    }
}
