/*
 * Wraps the processor's processNodes as a suspend function object taking NodesToRecalculate,
 * forwarding each request unchanged.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate

internal class NodesRecalculationProcessorSetupNodeRecalculationFlowClosure1x2(
    private val processor: NodesRecalculationProcessor
) : suspend (NodesToRecalculate) -> Unit {
    override suspend fun invoke(nodesToRecalculate: NodesToRecalculate) {
        processor.processNodes(nodesToRecalculate)
    }
}
