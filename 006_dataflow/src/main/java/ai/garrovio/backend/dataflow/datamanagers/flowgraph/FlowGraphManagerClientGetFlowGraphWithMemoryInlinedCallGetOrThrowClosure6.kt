/*
 * Formats, only when invoked, a message naming a request's method, its URI and how long it took.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import kotlin.time.Duration

class FlowGraphManagerClientGetFlowGraphWithMemoryInlinedCallGetOrThrowClosure6(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {

    override fun invoke(): Any = "$method $apiUri during: $duration"
}
