/*
 * Builds a message such as "GET base/flows during: 120ms" from the method, URI and Duration's text
 * form.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import kotlin.time.Duration

class FlowGraphManagerClientGetFlowGraphInlinedCallGetOrThrowClosure2(private val duration: Duration, private val method: String, private val apiUri: String) : () -> Any {
	override fun invoke(): Any {
		return this.method + " " + this.apiUri + " during: " + this.duration
	}
}
