/*
 * Builds an error message naming the failed call's method and URI, only when invoked.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

class FlowGraphManagerClientGetFlowJobDescriptionsInlinedCallGetListClosure4(private val method: String, private val apiUri: String) : Function0<Any?> {
  override operator fun invoke(): Any? = "Error while calling a sync server: " + this.method + " " + this.apiUri
}
