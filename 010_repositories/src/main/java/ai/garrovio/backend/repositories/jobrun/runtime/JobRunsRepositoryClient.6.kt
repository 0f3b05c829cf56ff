package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {
    /**
     * Create a new job run.
     *
     * @param jobRunName Name of the job run.
     * @return Unique identifier of the newly created job run.
     */
    override suspend fun createJobRun(
        jobRunName: String,
        flowJobId: FlowJobId,
        flowVersionId: FlowVersionId,
        flowSettings: ExactFlowSettings,
        creator: JobRunCreator,
        permissions: Permissions?,
    ): JobRunId = createJobRun(
        JobRunInfo(
            id = JobRunId(0),
            flowJobId = flowJobId,
            flowVersionId = flowVersionId,
            jobRunName = jobRunName,
            creationTimestamp = Time.utcNow(),
            flowSettings = flowSettings,
            hasCleaningJob = false,
            creator = creator,
            permissions = permissions,
        )
    )

    // Posts the job run to the "createJobRun" endpoint and returns the id sent back.
    override suspend fun createJobRun(
        jobRunInfo: JobRunInfo,
    ): JobRunId = callPostOrThrow("createJobRun", jobRunInfo)
}
