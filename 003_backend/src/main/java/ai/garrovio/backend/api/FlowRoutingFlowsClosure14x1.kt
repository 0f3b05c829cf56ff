/*
 * A suspend function object that returns the string it was built with on every call.
 */
package ai.garrovio.backend.api

internal class FlowRoutingFlowsClosure14x1(private val exportedFlow: String) : suspend () -> String {
    override suspend fun invoke(): String {
        return exportedFlow
    }
}
