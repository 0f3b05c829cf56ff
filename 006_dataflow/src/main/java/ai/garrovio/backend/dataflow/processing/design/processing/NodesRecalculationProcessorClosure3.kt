/*
 * Produces the message for an emit that hit its timeout, joining the timeout, the lazy text and
 * the exception message, which prints as null when absent.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import kotlin.time.Duration

import kotlinx.coroutines.TimeoutCancellationException

class NodesRecalculationProcessorClosure3(
    private val timeout: Duration,
    private val e: TimeoutCancellationException,
    private val textDelegate: Lazy<Any?>,
) : () -> Any? {

    override fun invoke(): String =
        "Error in emit with timeout($timeout): ${textDelegate.value}, error = ${e.message}"
}
