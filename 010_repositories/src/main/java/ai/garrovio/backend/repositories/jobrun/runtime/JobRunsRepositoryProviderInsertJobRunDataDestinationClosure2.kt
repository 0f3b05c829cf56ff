/*
 * Captures a job run id and its list of destination node results, and when invoked with a
 * repository passes both to insertJobRunDataDestination, returning nothing.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.types.identifiers.JobRunId

internal class JobRunsRepositoryProviderInsertJobRunDataDestinationClosure2(
    private val jobRunId: JobRunId,
    private val dataDestinations: List<DestinationNodeResult>,
) : suspend (JobRunsRepository) -> Unit {
    override suspend fun invoke(repository: JobRunsRepository) {
        repository.insertJobRunDataDestination(jobRunId, dataDestinations)
    }
}
