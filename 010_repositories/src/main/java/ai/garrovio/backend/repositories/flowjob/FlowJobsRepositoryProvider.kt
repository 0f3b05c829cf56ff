/*
 * Offers flow-job repository operations through one FlowJobsRepository built from a local
 * file-system repository, a remote client and a sync sentinel, all handed to the base provider.
 * Every method passes its arguments unchanged into suspendServiceCall, which picks the repository
 * the call runs against and returns its result.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId

class FlowJobsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: FlowJobsRepositoryFS,
    remoteRepository: FlowJobsRepositoryClient
) : AppIdRepositoryRemoteAwareProvider<FlowJobId, FlowJobInfo, FlowJobsRepository>(
    syncServerSentinel = syncServerSentinel,
    repoLocal = localRepository,
    repoRemote = remoteRepository
), FlowJobsRepository {

    override suspend fun getByFlowOrNull(flowId: FlowId): FlowJobInfo? {
        // The unqualified call inside the block binds to the repository the block receives, not to
        // this provider method.
        return suspendServiceCall { getByFlowOrNull(flowId) }
    }

    override suspend fun create(
        flowId: FlowId,
        name: String,
        jobSchedule: JobSchedule?,
        permissions: Permissions?
    ): FlowJobId {
        // Null schedule and permissions pass straight through. The id returned is whatever the
        // selected repository assigns.
        return suspendServiceCall { create(flowId, name, jobSchedule, permissions) }
    }

    override suspend fun setSchedule(flowJobId: FlowJobId, jobSchedule: JobSchedule?) {
        suspendServiceCall { setSchedule(flowJobId, jobSchedule) }
    }

    override suspend fun generateApiKey(flowJobId: FlowJobId): FlowJobInfo {
        // Returns the updated job info produced by the selected repository.
        return suspendServiceCall { generateApiKey(flowJobId) }
    }

    override suspend fun resetApiKey(flowJobId: FlowJobId) {
        suspendServiceCall { resetApiKey(flowJobId) }
    }
}
