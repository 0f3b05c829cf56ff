/*
 * Packages the six arguments of a createJobRun call as a suspend function value, so the call can
 * run later against whichever JobRunsRepository is passed in and return that repository's
 * JobRunId.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderCreateJobRunClosure2(
    private val jobRunName: String,
    private val flowJobId: FlowJobId,
    private val flowVersionId: FlowVersionId,
    private val flowSettings: ExactFlowSettings,
    private val creator: JobRunCreator,
    private val permissions: Permissions
) : suspend (JobRunsRepository) -> JobRunId {
    /**
     * Passes the stored fields through in constructor order, with no checks or changes here.
     */
    override suspend fun invoke(repository: JobRunsRepository): JobRunId =
        repository.createJobRun(jobRunName, flowJobId, flowVersionId, flowSettings, creator, permissions)
}
