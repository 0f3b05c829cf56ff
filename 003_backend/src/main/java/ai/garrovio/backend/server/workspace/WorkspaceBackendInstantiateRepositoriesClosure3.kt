/*
 * Implements a suspending (CoroutineScope) -> Unit job body that takes the garbage collector from
 * the given DI container at call time and runs collectGarbage once.
 */
package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.repositories.gc.AppGarbageCollector

import kotlinx.coroutines.CoroutineScope

import org.kodein.di.DI
import org.kodein.di.instance

/** Runs the application garbage collector and logs any failure. */
internal class WorkspaceBackendInstantiateRepositoriesClosure3(
    private val di: DI
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The lazy delegate resolves on first use, inside the try, so lookup failures are logged
        // too.
        val garbageCollector by di.instance<AppGarbageCollector>()
        try {
            garbageCollector.collectGarbage()
        } catch (e: Exception) {
            logger.error { "Collect garbage error: ${e.message}" }
        }
    }
}
