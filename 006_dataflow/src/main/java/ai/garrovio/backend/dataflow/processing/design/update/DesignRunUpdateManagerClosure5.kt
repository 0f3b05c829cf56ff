package ai.garrovio.backend.dataflow.processing.design.update

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Runs [block] in the scope of a [withTimeout] call limited by [timeout].
 */
class DesignRunUpdateManagerClosure5(
    private val timeout: Duration,
    private val block: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withTimeout(timeout) {
            block()
        }
    }
}
