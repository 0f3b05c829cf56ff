/*
 * Implements a suspending (CoroutineScope) -> Unit job body that takes FunctionsLoader from the
 * given DI container at call time and calls load once.
 */
package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.utils.FunctionsLoader

import kotlinx.coroutines.CoroutineScope

import org.kodein.di.DI
import org.kodein.di.instance

/**
 * Loads the user defined functions through the [FunctionsLoader].
 */
internal class WorkspaceBackendPopulateUserUDFUdfJobClosure(
    private val di: DI
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val functionsLoader by di.instance<FunctionsLoader>()
        functionsLoader.load()
        // This line runs only after load returns, because an exception from load propagates and
        // skips it.
        logger.info { "Populate UDF job was complete" }
    }
}
