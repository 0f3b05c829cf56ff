package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import kotlin.time.Duration

class FlowGraphManagerClientGetFlowJobDescriptionsInlinedCallGetListClosure2(private val duration: Duration, private val method: String, private val apiUri: String) : Function0<Any?> {
  override operator fun invoke(): Any? = this.method + " " + this.apiUri + " during: " + this.duration
}
