/*
 * Builds a message that an emit with the given timeout finished, naming the lazy text; reading its
 * value forces that lazy.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import kotlin.time.Duration

class DesignRunUpdateManagerClosure7(
    private val timeout: Duration,
    private val textDelegate: Lazy<*>,
) : () -> Any {
    override fun invoke(): Any =
        "Finish to emit with timeout($timeout): ${textDelegate.value}"
}
