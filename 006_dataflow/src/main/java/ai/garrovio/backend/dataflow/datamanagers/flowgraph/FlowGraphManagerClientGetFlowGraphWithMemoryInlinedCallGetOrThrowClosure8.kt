/*
 * Formats, only when invoked, an error message naming the method and URI of a failed sync server
 * call.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

class FlowGraphManagerClientGetFlowGraphWithMemoryInlinedCallGetOrThrowClosure8(
    private val method: String,
    private val apiUri: String,
) : () -> Any {

    override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
