/*
 * Holds the serializable record of one table produced by a design run, implementing RunTableInfo.
 * The node id and hash are not stored themselves but read through from the declared node
 * reference, and only the two schemas are mutable.
 */
package ai.garrovio.backend.repositories.jobrun.design

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.repositories.jobrun.RunTableInfo
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.serialization.Serializable

@Serializable
data class DesignRunTableInfo
(
    override val fetchId: FetchId,
    val flowId: FlowId,
    val nodeReference: DeclaredNodeReference,

    val dictionaryHash: HashId?,

    override var schema: LogicalTableSchema,
    override var physicalTableSchema: PhysicalTableSchema,
    override val userTableId: UserTableId,
    override val dbUnitPath: DBUnitPath,
    val nodeIsDraft: Boolean
) : RunTableInfo {
    override val nodeId: NodeId
        get() = nodeReference.nodeId
    override val nodeHash: HashId
        get() = nodeReference.nodeHash

    // Returns a copy whose fetch id is the decimal text of the given number, e.g. 42 becomes
    // FetchId("42"); every other field carries over unchanged.
    override fun withId(id: Int): DesignRunTableInfo = copy(fetchId = FetchId(id.toString()))
}
