/*
 * Suspending callback that calls ensureFileSavedOnFS on the repository for each item it receives.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.types.api.Info

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class RepositoryVersionsFSSaveFileFlowClosure2x2x1<ITEM : Info<*>>(
    private val repository: RepositoryVersionsFS<*, *, ITEM>
) : suspend (ITEM) -> Unit {
    override suspend fun invoke(item: ITEM) {
        // NonCancellable keeps the save running even if the caller's coroutine is cancelled, so
        // the write is not dropped partway.
        withContext(NonCancellable) {
            repository.ensureFileSavedOnFS(item)
        }
    }
}
