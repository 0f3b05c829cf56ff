/*
 * Builds a DesignRunCompilationManager for a design run whose scope context is keyed by FlowId,
 * resolving most collaborators from the Kodein binding scope. The only collaborator built here is
 * a CachedDatabaseMetaFetcher wrapped around a base instance from the scope.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.connectors.db.meta.CachedDatabaseMetaFetcher
import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Singleton binding that builds the DesignRunCompilationManager of a flow-scoped design run.
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x4 :
    (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunCompilationManager {
    /**
     * Each instance() call resolves by the parameter's declared type, so all these types must be
     * bound in the flow scope. Each call also creates a new CachedDatabaseMetaFetcher.
     */
    override fun invoke(
        scope: NoArgBindingDI<ScopeContext<FlowId>>,
    ): DesignRunCompilationManager = DesignRunCompilationManager(
        stateController = scope.instance(),
        flowManager = scope.instance(),
        graphManager = scope.instance(),
        flowSettingsManager = scope.instance(),
        cachedDatabaseMetaFetcher = CachedDatabaseMetaFetcher(
            base = scope.instance()
        ),
        enrichmentCompiler = scope.instance(),
        updateManagerProvider = scope.instance(),
    )
}
