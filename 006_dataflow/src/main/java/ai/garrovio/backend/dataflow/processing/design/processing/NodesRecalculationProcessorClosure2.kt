/*
 * Produces the emit-start log message, and textDelegate is evaluated only when invoke runs, not at
 * construction.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import kotlin.time.Duration

class NodesRecalculationProcessorClosure2(
    private val timeout: Duration,
    private val textDelegate: Lazy<Any?>,
) : () -> Any? {

    override fun invoke(): String =
        "Start to emit with timeout($timeout): ${textDelegate.value}"
}
