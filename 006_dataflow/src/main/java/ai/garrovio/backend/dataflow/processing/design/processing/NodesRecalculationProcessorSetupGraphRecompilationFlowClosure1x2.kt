/*
 * Takes a reason, a compiled graph and a refresh flag, logs the emit, and passes them to
 * processor.emitRecalculation together with the current graph memory and the draft node set.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.errors.RecalculationReason
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.GraphMemory

internal class NodesRecalculationProcessorSetupGraphRecompilationFlowClosure1x2(
    private val processor: NodesRecalculationProcessor,
    private val graphMemorySupplier: () -> GraphMemory,
    private val graphDeclarationSupplier: () -> GraphDeclaration,
    private val flowName: String,
) : suspend (Triple<String, CompiledGraph, Boolean>) -> Unit {

    override suspend fun invoke(triple: Triple<String, CompiledGraph, Boolean>) {
        val (reason, compiledGraph, refreshGraph) = triple

        NodesRecalculationProcessor.logger.info { "Emit $flowName: $reason" }

        // Both suppliers are called again on each invocation, so every emission reads the memory
        // and the declaration as they are at that moment, not as they were at construction.
        processor.emitRecalculation(
            RecalculationReason(reason),
            compiledGraph,
            graphMemorySupplier(),
            graphDeclarationSupplier().draftNodesSet,
            refreshGraph,
        )
    }
}
