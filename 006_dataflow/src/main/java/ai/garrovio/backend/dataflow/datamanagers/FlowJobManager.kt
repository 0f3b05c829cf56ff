/*
 * Gives callers one place for flow job operations. Reads of job descriptors go to
 * FlowGraphManager, while creation, deletion, schedule changes and API key changes go to
 * FlowJobsRepository. The class keeps no state of its own, and each method makes one suspending
 * delegate call whose result it returns unchanged, so a null from a delegate reaches the caller as
 * null.
 */
package ai.garrovio.backend.dataflow.datamanagers

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManager
import ai.garrovio.backend.repositories.flowjob.FlowJobInfo
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.flowjob.JobSchedule
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId

class FlowJobManager(
    private val flowJobsRepository: FlowJobsRepository,
    private val flowGraphManager: FlowGraphManager
) {

    /**
     * Looks a descriptor up by the owning flow's id rather than by job id.
     */
    suspend fun getByFlowOrNull(flowId: FlowId): FlowJobDescriptor? {
        return flowGraphManager.getFlowJobDescriptionOrNull(flowId)
    }

    /**
     * Schedule and permissions default to null, so a job can be created with only a flow id and
     * name.
     */
    suspend fun create(
        flowId: FlowId,
        name: String,
        jobSchedule: JobSchedule? = null,
        permissions: Permissions? = null
    ): FlowJobId? {
        return flowJobsRepository.create(flowId, name, jobSchedule, permissions)
    }

    suspend fun get(id: FlowJobId): FlowJobDescriptor? {
        return flowGraphManager.getFlowJobDescription(id)
    }

    suspend fun delete(id: FlowJobId): Unit? {
        return flowJobsRepository.delete(id)
    }

    suspend fun getAll(): List<FlowJobDescriptor>? {
        return flowGraphManager.getFlowJobDescriptions()
    }

    suspend fun setSchedule(flowJobId: FlowJobId, cronString: String?): Unit? {
        // A null cron string becomes a null schedule. Any other string is wrapped in JobSchedule
        // without validation here.
        val schedule: JobSchedule? = if (cronString != null) JobSchedule(cronString) else null
        return flowJobsRepository.setSchedule(flowJobId, schedule)
    }

    suspend fun generateApiKey(flowJobId: FlowJobId): FlowJobInfo? {
        return flowJobsRepository.generateApiKey(flowJobId)
    }

    suspend fun resetApiKey(flowJobId: FlowJobId): Unit? {
        return flowJobsRepository.resetApiKey(flowJobId)
    }

}
