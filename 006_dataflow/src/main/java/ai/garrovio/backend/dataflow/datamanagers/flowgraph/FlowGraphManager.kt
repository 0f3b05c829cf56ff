/*
 * Declares suspending read operations over flows: listing flow descriptors, loading a flow's graph
 * at an optional version, and fetching job descriptors by flow or job id.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.graph.flow.FlowGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId

interface FlowGraphManager {
    suspend fun getAllDataFlows(): List<FlowDescriptor>
    suspend fun getRecentFlows(): List<FlowDescriptor>
    suspend fun getFlowGraph(flowId: FlowId, flowVersionId: FlowVersionId?): FlowGraph
    /**
     * Omitting the version id passes null, which leaves the version choice to the implementation.
     */
    suspend fun getFlowGraphWithMemory(
        flowId: FlowId,
        flowVersionId: FlowVersionId? = null,
    ): FlowGraphWithMemory

    suspend fun getFlowJobDescriptionOrNull(flowId: FlowId): FlowJobDescriptor?

    suspend fun getFlowJobDescription(id: FlowJobId): FlowJobDescriptor
    suspend fun getFlowJobDescriptions(): List<FlowJobDescriptor>
}
