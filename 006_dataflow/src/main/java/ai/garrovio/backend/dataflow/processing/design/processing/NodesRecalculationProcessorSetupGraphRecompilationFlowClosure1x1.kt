/*
 * Handles each FlowRefreshEvent by compiling a fresh graph, marking nodes for refresh in the
 * processor's shared nodeStatesStorage, and returning reason, graph and flag as a Triple. Its
 * result has the same Triple shape that
 * NodesRecalculationProcessorSetupGraphRecompilationFlowClosure1x2 accepts.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declared.CompiledGraph

internal class NodesRecalculationProcessorSetupGraphRecompilationFlowClosure1x1(
    private val graphCompiler: GraphCompiler,
    private val flowName: String,
    private val processor: NodesRecalculationProcessor,
) : suspend (FlowRefreshEvent) -> Triple<String, CompiledGraph, Boolean> {

    override suspend fun invoke(event: FlowRefreshEvent): Triple<String, CompiledGraph, Boolean> {
        // Destructuring is positional, so this order must match the component order of
        // FlowRefreshEvent.
        val (reason, refreshGraph, nodesToForceRecalculation) = event

        NodesRecalculationProcessor.logger.debug {
            "Try to compile new graph $flowName: refreshGraph = $refreshGraph, reason = $reason"
        }

        val compiledGraph = graphCompiler.compile()

        // Если граф нужно обновить, то пересчитываем все ноды
        if (refreshGraph) {
            // On a full refresh every compiled node is marked, so nodesToForceRecalculation is
            // ignored in this branch.
            compiledGraph.allNodes.forEach {
                processor.nodeStatesStorage.explicitlySetRefreshStateNode(it.nodeReference)
            }
        } else {
            // в обратном случае пересчитываем только ноды, переданные для принудительного пересчёта
            for (nodeIdToCalc in nodesToForceRecalculation) {
                val nodeReference = compiledGraph.nodeById(nodeIdToCalc).nodeReference
                processor.nodeStatesStorage.explicitlySetRefreshStateNode(nodeReference)
            }
        }

        return Triple(reason, compiledGraph, refreshGraph)
    }
}
