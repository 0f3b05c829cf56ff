/*
 * Compiles a flow's graph declaration by handing GraphManager the flow settings, database metadata
 * fetcher and enrichment compiler held since construction. When the graph refers to another flow,
 * that flow's declaration is fetched on demand through FlowManager. The suspending lookup is
 * bridged into the blocking callback with runBlocking and bounded by a timeout.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.connectors.db.meta.CachedDatabaseMetaFetcher
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.core.api.database.DatabaseMetaFetcher
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.graph.settings.flow.FlowSettings

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

internal class JobRunScopedDICreateJobRunScopedDIClosure1x21x1(
    private val graphManager: GraphManager,
    private val flowSettings: FlowSettings,
    private val databaseMetaFetcher: CachedDatabaseMetaFetcher,
    private val enrichmentCompiler: EnrichmentCompiler,
    private val graphDeclaration: GraphDeclaration,
    private val flowManager: FlowManager

) : GraphCompiler {

    override fun compile(): CompiledGraph {
        // The trailing lambda receives a flow id and must return that flow's declaration
        // synchronously, so runBlocking holds the compiling thread until the lookup finishes.
        return graphManager.compile(
            flowSettings,
            databaseMetaFetcher as DatabaseMetaFetcher,
            enrichmentCompiler,
            graphDeclaration
        ) { flowId ->
            // Loads referenced flow declarations, waiting at most the default subscription timeout
            runBlocking {
                // If the lookup runs past the timeout, withTimeout throws
                // TimeoutCancellationException, which propagates out of compile.
                withTimeout(SubscriptionManagerConfig.defaultSubscriptionTimeout) {
                    flowManager.getGraphDeclaration(flowId)
                }
            }
        }
    }
}
