/*
 * A stateless suspend function that asks the given JobRunsRepository to run finishStates and
 * returns nothing.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

internal class JobRunsRepositoryProviderFinishStatesClosure2 : suspend (JobRunsRepository) -> Unit {
    override suspend fun invoke(repository: JobRunsRepository) {
        repository.finishStates()
    }
}
