/*
 * Builds a message that an emit with the given timeout is starting, naming the lazy text; reading
 * its value forces that lazy.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import kotlin.time.Duration

class DesignRunUpdateManagerClosure9(
    private val timeout: Duration,
    private val textDelegate: Lazy<*>,
) : () -> Any {
    override fun invoke(): Any =
        "Start to emit with timeout($timeout): ${textDelegate.value}"
}
