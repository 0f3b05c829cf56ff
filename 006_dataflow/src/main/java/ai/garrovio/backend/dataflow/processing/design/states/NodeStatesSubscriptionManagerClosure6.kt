/*
 * Returns on invocation a start-of-emit message with the captured timeout and the lazy text, which
 * is computed on its first read.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import kotlin.time.Duration

internal class NodeStatesSubscriptionManagerClosure6(
    private val timeout: Duration,
    private val text: Lazy<Any?>,
) : () -> Any? {

    override fun invoke(): Any? {
        return "Start to emit with timeout($timeout): ${text.value}"
    }
}
