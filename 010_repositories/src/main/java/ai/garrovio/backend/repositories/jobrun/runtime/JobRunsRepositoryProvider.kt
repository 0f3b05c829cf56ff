/*
 * Presents one job-run repository that sits over a local file-system repository and a remote
 * client repository, with a sync server sentinel given to the shared base class. Every override
 * sends the same call, with its arguments unchanged, through the base class's suspendServiceCall.
 * The code here does not decide which repository answers. This class declares no fields of its
 * own, so it keeps no state between calls.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId

/**
 * The constructor only renames its arguments to the base class's repoLocal and repoRemote. Because
 * the class is also a JobRunsRepository, callers can use it wherever either backing repository
 * would be used.
 */
class JobRunsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: JobRunsRepositoryFS,
    remoteRepository: JobRunsRepositoryClient,
) : AppIdRepositoryRemoteAwareProvider<JobRunId, JobRunInfo, JobRunsRepository>(
    syncServerSentinel = syncServerSentinel,
    repoLocal = localRepository,
    repoRemote = remoteRepository,
), JobRunsRepository {
    /**
     * Gives back nothing; any failure comes from the repository that serves the call inside
     * suspendServiceCall.
     */
    override suspend fun checkNoConcurrent(flowJobId: FlowJobId) {
        suspendServiceCall { checkNoConcurrent(flowJobId) }
    }

    override suspend fun getLastJobRunInfo(flowJobId: FlowJobId): JobRunInfo? {
        return suspendServiceCall { getLastJobRunInfo(flowJobId) }
    }

    /**
     * The inner call has the same six arguments as this overload, so it resolves to the same
     * overload. A null permissions value is passed on as it is.
     */
    override suspend fun createJobRun(
        jobRunName: String,
        flowJobId: FlowJobId,
        flowVersionId: FlowVersionId,
        flowSettings: ExactFlowSettings,
        creator: JobRunCreator,
        permissions: Permissions?
    ): JobRunId {
        return suspendServiceCall { createJobRun(jobRunName, flowJobId, flowVersionId, flowSettings, creator, permissions) }
    }

    /**
     * Takes a complete JobRunInfo instead of separate fields and returns whatever id the serving
     * repository assigns.
     */
    override suspend fun createJobRun(jobRunInfo: JobRunInfo): JobRunId {
        return suspendServiceCall { createJobRun(jobRunInfo) }
    }

    /**
     * The map of ids from the serving repository is returned untouched, with no filtering or
     * re-keying here.
     */
    override suspend fun createItems(items: List<JobRunInfo>): Map<JobRunId, JobRunId> {
        return suspendServiceCall { createItems(items) }
    }

    override suspend fun startJobRunByFlowId(
        flowId: FlowId,
        flowSettings: FlowSettings
    ): JobRunDescriptor {
        return suspendServiceCall { startJobRunByFlowId(flowId, flowSettings) }
    }

    /**
     * A null flowId is forwarded as null, so its meaning is set by the repository that handles the
     * call.
     */
    override suspend fun getFlowJobRuns(flowId: FlowId?): List<JobRunDescriptor> {
        return suspendServiceCall { getFlowJobRuns(flowId) }
    }

    override suspend fun getJobRunsByFlowJob(flowJobId: FlowJobId): List<JobRunDescriptor> {
        return suspendServiceCall { getJobRunsByFlowJob(flowJobId) }
    }

    override suspend fun getJobRunDescriptor(jobRunId: JobRunId): JobRunDescriptor {
        return suspendServiceCall { getJobRunDescriptor(jobRunId) }
    }

    override suspend fun getJobRunDataDestination(jobRunId: JobRunId): List<DestinationNodeResult> {
        return suspendServiceCall { getJobRunDataDestination(jobRunId) }
    }

    override suspend fun insertJobRunDataDestination(
        jobRunId: JobRunId,
        dataDestinations: List<DestinationNodeResult>
    ) {
        suspendServiceCall { insertJobRunDataDestination(jobRunId, dataDestinations) }
    }

    override suspend fun getState(jobRunId: JobRunId): JobRunState {
        return suspendServiceCall { getState(jobRunId) }
    }

    /**
     * newState, newStates and finishStates each forward on their own, and no order between them is
     * enforced here.
     */
    override suspend fun newState(jobRunId: JobRunId, newState: JobRunState) {
        return suspendServiceCall { newState(jobRunId, newState) }
    }

    override suspend fun newStates(jobRunId: JobRunId, items: List<JobRunStateInfo>) {
        return suspendServiceCall { newStates(jobRunId, items) }
    }

    override suspend fun finishStates() {
        return suspendServiceCall { finishStates() }
    }

    /**
     * The SQL list and the log entries below are appended by the serving repository. They are not
     * buffered or merged in this class.
     */
    override suspend fun appendJobRunSqlList(jobRunId: JobRunId, sql: List<String>) {
        return suspendServiceCall { appendJobRunSqlList(jobRunId, sql) }
    }

    override suspend fun appendLog(jobRunId: JobRunId, logEntry: String) {
        return suspendServiceCall { appendLog(jobRunId, logEntry) }
    }

    override suspend fun getLogs(jobRunId: JobRunId): List<String> {
        return suspendServiceCall { getLogs(jobRunId) }
    }

    override suspend fun getSqlLogs(jobRunId: JobRunId): List<String> {
        return suspendServiceCall { getSqlLogs(jobRunId) }
    }

    override suspend fun appendJobRunLogItems(jobRunId: JobRunId, items: List<String>) {
        return suspendServiceCall { appendJobRunLogItems(jobRunId, items) }
    }

    /**
     * Like every other method here, ping adds no logic beyond forwarding through
     * suspendServiceCall.
     */
    override suspend fun ping(jobRunId: JobRunId) {
        return suspendServiceCall { ping(jobRunId) }
    }
}
