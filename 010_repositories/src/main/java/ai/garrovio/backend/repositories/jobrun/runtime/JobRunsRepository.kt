/*
 * Declares storage for job runs, keyed by JobRunId and holding JobRunInfo records, and merges in
 * the log and state repositories so that one handle covers all three. Implementations supply
 * creation, lookup, destination-data and ping operations. The default methods build their results
 * only from getLastJobRunInfo and the inherited getOrNull. The two require-style defaults throw
 * IllegalArgumentException when getOrNull returns null for the given id.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Internal, so this logger is visible only within this module.
 */
internal val logger: KLogger = KotlinLogging.logger {}

public interface JobRunsRepository : IdRepository<JobRunId, JobRunInfo>, JobRunLogRepository, JobRunStateRepository {
    public suspend fun checkNoConcurrent(flowJobId: FlowJobId)
    public suspend fun getLastJobRunInfo(flowJobId: FlowJobId): JobRunInfo?

    public suspend fun getLastJobRun(flowJobId: FlowJobId): Pair<JobRunId?, FlowVersionId?> {
        val jobRunInfo = getLastJobRunInfo(flowJobId)
        // With no earlier run, both halves are null, so a run id is never returned without its
        // flow version. A found run yields (info.id, info.flowVersionId).
        return jobRunInfo?.let { info -> info.id to info.flowVersionId } ?: (null to null)
    }

    /**
     * permissions defaults to null, so callers may omit it. The other overload takes an already
     * built JobRunInfo instead of separate fields.
     */
    public suspend fun createJobRun(
        jobRunName: String,
        flowJobId: FlowJobId,
        flowVersionId: FlowVersionId,
        flowSettings: ExactFlowSettings,
        creator: JobRunCreator,
        permissions: Permissions? = null,
    ): JobRunId

    public suspend fun createJobRun(jobRunInfo: JobRunInfo): JobRunId
    public suspend fun createItems(items: List<JobRunInfo>): Map<JobRunId, JobRunId>
    public suspend fun startJobRunByFlowId(flowId: FlowId, flowSettings: FlowSettings): JobRunDescriptor
    public suspend fun getFlowJobRuns(flowId: FlowId?): List<JobRunDescriptor>
    public suspend fun getJobRunsByFlowJob(flowJobId: FlowJobId): List<JobRunDescriptor>
    public suspend fun getJobRunDescriptor(jobRunId: JobRunId): JobRunDescriptor

    /**
     * Throws IllegalArgumentException naming the run id when no run is found, rather than
     * returning null.
     */
    public suspend fun getFlowSettingsByJobRunId(jobRunId: JobRunId): ExactFlowSettings =
        requireNotNull(getOrNull(jobRunId)) { "FlowSettings for $jobRunId wasn't found" }.flowSettings

    /**
     * Works only as a guard: it returns normally when the run exists and throws
     * IllegalArgumentException otherwise.
     */
    public suspend fun requireJobRunExists(jobRunId: JobRunId) {
        requireNotNull(getOrNull(jobRunId)) { "JobRun $jobRunId wasn't found" }
    }

    public suspend fun getJobRunDataDestination(jobRunId: JobRunId): List<DestinationNodeResult>
    public suspend fun insertJobRunDataDestination(jobRunId: JobRunId, dataDestinations: List<DestinationNodeResult>)
    public suspend fun ping(jobRunId: JobRunId)
}
