package ai.garrovio.backend.dataflow.datamanagers.flowgraph

/**
 * Builds the log message for a failed request.
 */
class FlowGraphManagerClientGetFlowGraphInlinedCallGetOrThrowClosure8(private val method: String, private val apiUri: String) : () -> Any {
    override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"

}
