/*
 * Wraps a suspending block so that invoking it with a scope runs the block under the captured
 * timeout.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class NodeStatesSubscriptionManagerClosure7(
    private val timeout: Duration,
    private val block: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope) -> Unit {

    // Runs the block in the scope of withTimeout
    override suspend fun invoke(scope: CoroutineScope) {
        // The block runs with withTimeout's own scope as its receiver, not the passed one; if the
        // timeout passes, or is zero or negative, TimeoutCancellationException reaches the caller.
        withTimeout(timeout) {
            block()
        }
    }
}
