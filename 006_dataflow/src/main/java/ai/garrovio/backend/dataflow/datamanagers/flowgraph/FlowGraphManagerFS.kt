/*
 * Builds flow descriptors, flow graphs and flow job descriptors by combining the flows, flow jobs,
 * job runs and graph memory repositories, with owners resolved through the share manager. Flow
 * listings and graphs are each tagged with the id of their flow's job, if one exists. Each job
 * descriptor joins a job with its flow's last version and last run.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.graph.flow.FlowGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId

class FlowGraphManagerFS(
    private val flowsRepository: FlowsRepository,
    private val flowJobsRepository: FlowJobsRepository,
    private val jobRunsRepository: JobRunsRepositoryFS,
    private val graphMemoryRepository: GraphMemoryRepository,
    private val shareManager: ShareManager
) : FlowGraphManager {

    override suspend fun getAllDataFlows(): List<FlowDescriptor> {
        // Each flow costs one owner lookup, skipped when permissions or owner is null, plus one
        // job lookup.
        return flowsRepository.getAll()
            .map { it.flowDescriptor(it.permissions?.owner?.let { owner -> shareManager.getUserById(owner) }) }
            .map { it.copy(flowJobId = flowJobsRepository.getByFlowOrNull(it.flowId)?.id) }
    }

    override suspend fun getRecentFlows(): List<FlowDescriptor> {
        val dataFlows = getAllDataFlows()
        // Only the first three entries after sorting are returned, or fewer when fewer flows
        // exist.
        return dataFlows.sortedWith(FlowGraphManagerFSGetRecentFlowsInlinedSortedByDescendingClosure()).take(3)
    }

    override suspend fun getFlowGraph(flowId: FlowId, flowVersionId: FlowVersionId?): FlowGraph {
        val flowInfo = if (flowVersionId != null) {
            flowsRepository.get(flowVersionId)
        } else {
            flowsRepository.getLastVersion(flowId, false)
        }
        // The job is looked up by the flow id stored on the loaded record, not by the flowId
        // argument.
        val flowJobId = flowJobsRepository.getByFlowOrNull(flowInfo.flowId)?.id
        return flowInfo.flowGraph(flowJobId)
    }

    override suspend fun getFlowGraphWithMemory(flowId: FlowId, flowVersionId: FlowVersionId?): FlowGraphWithMemory {
        val flowGraph = getFlowGraph(flowId, flowVersionId)
        // Memory is keyed by the requested flowId and created when absent, so this read can also
        // write.
        val graphMemory = graphMemoryRepository.getByFlowOrCreate(flowId)
        return FlowGraphWithMemory(flowGraph, graphMemory)
    }

    override suspend fun getFlowJobDescriptionOrNull(flowId: FlowId): FlowJobDescriptor? {
        val flowJobInfo = flowJobsRepository.getByFlowOrNull(flowId)
        return flowJobInfo?.let { toFlowJobDescriptor(it) }
    }

    override suspend fun getFlowJobDescription(id: FlowJobId): FlowJobDescriptor =
        flowJobsRepository.getOrNull(id)?.let { toFlowJobDescriptor(it) } ?: error("FlowJobDescription $id not found.")

    override suspend fun getFlowJobDescriptions(): List<FlowJobDescriptor> =
        flowJobsRepository.getAll().mapNotNull { toFlowJobDescriptor(it) }

    private suspend fun toFlowJobDescriptor(jobInfo: FlowJobInfo): FlowJobDescriptor? {
        // A null here means the flow has no stored version, and each caller decides whether to
        // skip or fail.
        val lastFlowVersion = flowsRepository.getLastFlowVersionOrNull(jobInfo.flowId) ?: return null
        val lastJobRun = jobRunsRepository.getLastJobRunDescriptor(jobInfo.id)
        return jobInfo.toFlowJobDescriptor(lastFlowVersion, lastJobRun)
    }
}
