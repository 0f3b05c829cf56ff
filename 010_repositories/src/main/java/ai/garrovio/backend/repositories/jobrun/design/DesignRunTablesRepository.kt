/*
 * Declares the storage contract for design-run tables, each tied to a flow and found either by its
 * declared node reference or by its fetch id.
 */
package ai.garrovio.backend.repositories.jobrun.design

import ai.garrovio.backend.repositories.Repository
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.HashId

interface DesignRunTablesRepository : Repository<DesignRunTableInfo> {

    /**
     * The result is nullable, so callers must handle the case where no table record comes back.
     */
    suspend fun create(
        flowId: FlowId,
        nodeReference: DeclaredNodeReference,
        dictionaryHash: HashId?,
        schema: LogicalTableSchema,
        nodeIsDraft: Boolean,
    ): DesignRunTableInfo?

    suspend fun getDesignRunTable(flowId: FlowId, nodeReference: DeclaredNodeReference): DesignRunTableInfo?
    suspend fun getDesignRunTable(flowId: FlowId, fetchId: FetchId): DesignRunTableInfo?

    suspend fun checkFetchId(flowId: FlowId, fetchId: FetchId): Boolean
    /**
     * Both deletions return an Int, one scoped to a single node of the flow and the other to all
     * of the flow's tables.
     */
    suspend fun deleteTableForNode(flowId: FlowId, nodeReference: DeclaredNodeReference): Int
    suspend fun deleteTablesForFlow(flowId: FlowId): Int
}
