/*
 * Suspending function object that passes each IdWithVersion to the repository's
 * tryToLoadLastSerializableVersion and returns its nullable pair.
 */
package ai.garrovio.backend.repositories

internal class RepositoryVersionsFSLoadVersionsClosure4(private val repository: RepositoryVersionsFS<*, *, *>) :
    suspend (IdWithVersion) -> Pair<*, *>? {
    override suspend fun invoke(id: IdWithVersion) = repository.tryToLoadLastSerializableVersion(id)
}
