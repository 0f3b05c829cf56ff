/*
 * Returns, on every call, a message string reporting the stored graph declaration update duration.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import kotlin.time.Duration

class DesignRunUpdateManagerClosure(
    private val duration: Duration,
) : () -> Any {
    override fun invoke(): Any = "updateGraphDeclaration duration: $duration"
}
