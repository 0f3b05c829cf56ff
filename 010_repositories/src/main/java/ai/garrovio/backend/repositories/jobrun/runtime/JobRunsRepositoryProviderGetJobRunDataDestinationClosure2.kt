/*
 * Captures a JobRunId and, when invoked with a JobRunsRepository, returns that repository's list
 * of DestinationNodeResult for the run. The repository is chosen at each call, not when the object
 * is built.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderGetJobRunDataDestinationClosure2(
    private val jobRunId: JobRunId
) : suspend (JobRunsRepository) -> List<DestinationNodeResult> {
    override suspend fun invoke(repository: JobRunsRepository): List<DestinationNodeResult> =
        repository.getJobRunDataDestination(jobRunId)
}
