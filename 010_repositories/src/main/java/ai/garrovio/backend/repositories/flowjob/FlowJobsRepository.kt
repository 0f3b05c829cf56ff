/*
 * Suspending storage contract for flow jobs keyed by FlowJobId, extending IdRepository with lookup
 * by flow, creation, scheduling and API key operations.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId

interface FlowJobsRepository: IdRepository<FlowJobId, FlowJobInfo> {
    suspend fun getByFlowOrNull(flowId: FlowId): FlowJobInfo?

    /**
     * @return Returns the id of the created job.
     */
    suspend fun create(flowId: FlowId, name: String, jobSchedule: JobSchedule? = null, permissions: Permissions? = null): FlowJobId

    /**
     * Reuses the id of the flow's existing job; only when none exists does it invoke
     * permissionSupplier and create a job named flowName, with null permissions if no supplier is
     * given.
     */
    suspend fun getOrCreate(flowId: FlowId, flowName: String, permissionSupplier: (() -> Permissions?)? = null): FlowJobId =
        getByFlowOrNull(flowId)?.id ?: create(
            flowId,
            flowName,
            permissions = permissionSupplier?.invoke()
        )

    suspend fun setSchedule(flowJobId: FlowJobId, jobSchedule: JobSchedule?)

    suspend fun generateApiKey(flowJobId: FlowJobId): FlowJobInfo
    suspend fun resetApiKey(flowJobId: FlowJobId)
}
