/*
 * Produces the emit-finish log message, and textDelegate is forced only when invoke is called.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import kotlin.time.Duration

class NodesRecalculationProcessorClosure8(
    private val timeout: Duration,
    private val textDelegate: Lazy<Any?>,
) : () -> Any? {

    override fun invoke(): String =
        "Finish to emit with timeout($timeout): ${textDelegate.value}"
}
