/*
 * Runs one batch of node recalculations as a suspend lambda over a coroutine scope. It resolves
 * the requested node ids against the compiled graph, then processes the nodes one by one with
 * retry, inside a Sentry transaction keyed by the processing id. Whatever the outcome, it cancels
 * the given scope at the end.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.errors.ReprocessNodeException
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.tools.logging.SentryReporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive

internal class DraftNodeProcessorProcessNodesClosure(
    private val nodesToRecalculate: NodesToRecalculate,
    private val processor: DraftNodeProcessor,
    private val nodeProcessingStorage: NodeProcessingStorage,
    private val parentCompiledGraph: CompiledGraph?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            SentryReporter.transaction("DraftNodeProcessor.processNodes", nodesToRecalculate.processingId) {
                // Ids missing from the compiled graph are dropped with a warning rather than
                // failing the batch, so the loop only sees resolvable nodes.
                val nodes = nodesToRecalculate.nodes.mapNotNull { nodeId ->
                    nodesToRecalculate.compiledGraph.nodeByIdOrNull(nodeId).also {
                        if (it == null) {
                            DraftNodeProcessor.logger.warn { "$nodeId not in compiled graph for processing, skip" }
                        }
                    }
                }
                for (node in nodes) {
                    // Checking before each node lets a cancelled scope stop the batch between
                    // nodes; the resulting CancellationException is caught below.
                    scope.ensureActive()
                    processor.processWithRetry(
                        nodeProcessingStorage,
                        processor.nodeStatesStorage,
                        node,
                        nodesToRecalculate,
                        parentCompiledGraph,
                    )
                }
                // Lists every requested id, including any skipped as missing from the graph.
                DraftNodeProcessor.logger.info {
                    "Finish node processing(${processor.flowId.display()}, reason=${nodesToRecalculate.reason}): " +
                        nodesToRecalculate.nodes.joinToString { it.display() }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation and reprocess requests are expected exits, so they log at debug; any
            // other Exception or Error logs at error and is not rethrown.
            DraftNodeProcessor.logger.debug { "Cancellation: ${e.message ?: e}" }
        } catch (e: ReprocessNodeException) {
            DraftNodeProcessor.logger.debug { "Reprocess: ${e.message ?: e}" }
        } catch (e: Exception) {
            DraftNodeProcessor.logger.error(e) { e.message }
        } catch (e: Error) {
            DraftNodeProcessor.logger.error(e) { e.message }
        } finally {
            // Runs on every path, so other coroutines still running in this scope end once the
            // batch finishes.
            scope.cancel("Finish node processing")
        }
    }
}
