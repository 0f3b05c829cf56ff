/*
 * Builds, on each call, an error message naming the HTTP method and API URI after a fixed prefix.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

class FlowGraphManagerClientGetFlowGraphInlinedCallGetOrThrowClosure4(private val method: String, private val apiUri: String) : () -> Any {
	override fun invoke(): Any {
		return "Error while calling a sync server: " + this.method + " " + this.apiUri
	}
}
