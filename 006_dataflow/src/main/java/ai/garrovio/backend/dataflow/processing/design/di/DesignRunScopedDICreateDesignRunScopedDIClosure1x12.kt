/*
 * Builds a DesignTableLoader for a binding scoped by ScopeContext<FlowId>. It resolves the flow
 * id, table manager, flow settings, connector provider and database metadata fetcher from the
 * container.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x12 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignTableLoader {
    override fun invoke(kodein: NoArgBindingDI<ScopeContext<FlowId>>): DesignTableLoader {
        // If no binding exists for a requested type, kodein.instance throws, and no loader is
        // built.
        val instanceFlowId = kodein.instance<FlowId>()

        // Arguments are passed by position in the constructor's order, with the flow id first.
        return DesignTableLoader(
            instanceFlowId,
            kodein.instance<DesignRunTableManager>(),
            kodein.instance<FlowSettingsManager>(),
            kodein.instance<ConnectorProvider>(),
            kodein.instance<SuspendDatabaseMetaFetcher>(),
        )
    }
}
