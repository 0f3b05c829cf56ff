/*
 * Formats a timeout failure message from the captured duration, the lazy text and the exception's
 * message, which prints as "null" when absent.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException

internal class NodeStatesSubscriptionManagerClosure20(
    private val timeout: Duration,
    private val e: TimeoutCancellationException,
    private val text: Lazy<Any?>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Reading text.value computes the lazy value on its first read and reuses it on later
        // reads.
        return "Error in emit with timeout($timeout): ${text.value}, error = ${e.message}"
    }
}
