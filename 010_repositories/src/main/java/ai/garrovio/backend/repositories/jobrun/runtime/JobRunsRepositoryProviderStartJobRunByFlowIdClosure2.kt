/*
 * Captures a flow id and flow settings, and when invoked with a repository starts a job run
 * through startJobRunByFlowId, returning the descriptor it gives back.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId

internal class JobRunsRepositoryProviderStartJobRunByFlowIdClosure2(
    private val flowId: FlowId,
    private val flowSettings: FlowSettings,
) : suspend (JobRunsRepository) -> JobRunDescriptor {
    override suspend fun invoke(repository: JobRunsRepository): JobRunDescriptor =
        repository.startJobRunByFlowId(flowId, flowSettings)
}
