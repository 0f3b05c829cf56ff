package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import kotlin.time.Duration

/**
 * Builds the log message describing a request and how long it took.
 */
class FlowGraphManagerClientGetFlowGraphInlinedCallGetOrThrowClosure7(private val duration: Duration, private val method: String, private val apiUri: String) : () -> Any {
    override fun invoke(): Any = "$method $apiUri during: $duration"

}
