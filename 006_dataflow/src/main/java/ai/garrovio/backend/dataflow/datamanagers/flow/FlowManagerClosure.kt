/*
 * Returns, only when invoked, a string reporting the captured update duration.
 */
package ai.garrovio.backend.dataflow.datamanagers.flow

import kotlin.time.Duration

class FlowManagerClosure(private val duration: Duration) :
    Function0<Any> {
    override fun invoke(): Any {
        return "UpdateFlow duration: $duration"
    }
}
