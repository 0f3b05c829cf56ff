/*
 * Picks a time limit for the processor's recalculate scope from a recalculation request and passes
 * it to killScope: the no-timeout constant when refreshGraph is set, otherwise the regular design
 * run timeout.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts

internal class NodesRecalculationProcessorSetupNodeRecalculationFlowClosure1x1(
    private val processor: NodesRecalculationProcessor
) : suspend (NodesToRecalculate) -> Unit {
    // A graph refresh runs the scope without a time limit
    override suspend fun invoke(nodesToRecalculate: NodesToRecalculate) {
        // The limit is chosen per call, so successive requests can pass different timeouts.
        processor.recalculateScope.killScope(
            if (nodesToRecalculate.refreshGraph) GarrovioDesignRunTimeouts.DESIGN_SCOPE_RUN_NO_TIMEOUT
            else GarrovioDesignRunTimeouts.DESIGN_SCOPE_RUN_TIMEOUT
        )
    }
}
