/*
 * Kodein factory that builds a DesignNodeQueryManager for a flow-scoped binding, filling all nine
 * constructor arguments from the container.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x14 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignNodeQueryManager {
    override fun invoke(binding: NoArgBindingDI<ScopeContext<FlowId>>): DesignNodeQueryManager = with(binding) {
        // Each instance() picks its binding by the parameter's declared type; flowId is resolved
        // from the container here, not read from binding.context.id.
        DesignNodeQueryManager(
            flowId = instance(),
            dataImageManager = instance(),
            designRunTableManager = instance(),
            tableManager = instance(),
            connectorProvider = instance(),
            suspendDatabaseMetaFetcher = instance(),
            designRunManager = instance(),
            serializer = instance(),
            nodeProcessingStorage = instance(),
        )
    }
}
