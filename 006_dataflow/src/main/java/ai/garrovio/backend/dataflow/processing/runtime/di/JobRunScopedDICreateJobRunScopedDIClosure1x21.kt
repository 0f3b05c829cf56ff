/*
 * Builds a GraphCompiler inside a job-run scope. invoke pulls the graph manager, flow settings,
 * database metadata fetcher, enrichment compiler and graph declaration from the scoped Kodein
 * context. It wraps the fetcher in CachedDatabaseMetaFetcher, then passes all of these, with the
 * constructor's FlowManager, to JobRunScopedDICreateJobRunScopedDIClosure1x21x1.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.connectors.db.meta.CachedDatabaseMetaFetcher
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * flowManager comes from the constructor rather than the scope, so every invoke reuses the same
 * instance.
 */
internal class JobRunScopedDICreateJobRunScopedDIClosure1x21(
    private val flowManager: FlowManager,
) : (NoArgBindingDI<ScopeContext<JobRunId>>) -> GraphCompiler {
    override fun invoke(context: NoArgBindingDI<ScopeContext<JobRunId>>): GraphCompiler {
        // Manually retrieve dependencies from DI
        val graphManager: GraphManager = context.instance()
        val flowSettings: FlowSettings = context.instance()
        val databaseMetaFetcher: SuspendDatabaseMetaFetcher = context.instance()
        val enrichmentCompiler: EnrichmentCompiler = context.instance()
        val graph: GraphDeclaration = context.instance()

        // A fresh CachedDatabaseMetaFetcher is made on each invoke, so separate calls never share
        // one.
        val cachedFetcher = CachedDatabaseMetaFetcher(databaseMetaFetcher)

        return JobRunScopedDICreateJobRunScopedDIClosure1x21x1(
            graphManager,
            flowSettings,
            cachedFetcher,
            enrichmentCompiler,
            graph,
            flowManager
        )
    }
}
