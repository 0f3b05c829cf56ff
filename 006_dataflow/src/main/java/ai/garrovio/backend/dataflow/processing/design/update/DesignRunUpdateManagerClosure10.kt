/*
 * Builds an error message from the timeout, the lazy text and the exception message.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import kotlin.time.Duration

import kotlinx.coroutines.TimeoutCancellationException

class DesignRunUpdateManagerClosure10(
    private val timeout: Duration,
    private val e: TimeoutCancellationException,
    private val textDelegate: Lazy<*>,
) : () -> Any {
    /**
     * Reading textDelegate.value forces the lazy here, so it is computed only when this message is
     * built.
     */
    override fun invoke(): Any =
        "Error in emit with timeout($timeout): ${textDelegate.value}, error = ${e.message}"
}
