/*
 * Builds a DraftNodeProcessor inside a Kodein binding scoped to a flow's ScopeContext by resolving
 * each of its nine dependencies from the scope's direct DI container. Every lookup goes by generic
 * type with no tag, in the same order the constructor takes them. If any binding is missing, the
 * lookup fails and no processor is built. The FlowId comes from the same container, so the
 * processor serves the flow that owns the scope.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.type.generic

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x13 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DraftNodeProcessor {
    /**
     * Called by Kodein each time this binding is resolved; node exposes the scope's container
     * through directDI.
     */
    override fun invoke(node: NoArgBindingDI<ScopeContext<FlowId>>): DraftNodeProcessor {
        val directDI = node.directDI
        // A null tag selects only the untagged binding for every type below, so a binding
        // registered solely under a tag would not be found.
        val tag = null
        val flowId = directDI.Instance(generic<FlowId>(), tag)
        val designQueryManager = directDI.Instance(generic<DesignNodeQueryManager>(), tag)
        val designTableManager = directDI.Instance(generic<DesignRunTableManager>(), tag)
        val connectorProvider = directDI.Instance(generic<ConnectorProvider>(), tag)
        val nodeStatesSubscriptionManager = directDI.Instance(generic<NodeStatesSubscriptionManager>(), tag)
        val nodeProcessingStorage = directDI.Instance(generic<NodeProcessingStorage>(), tag)
        val designTableDBLoader = directDI.Instance(generic<DesignTableLoader>(), tag)
        val dataSourceNodeProcessing = directDI.Instance(generic<DataSourceNodeProcessing>(), tag)
        val fileRegistry = directDI.Instance(generic<FileContentRegistry>(), tag)

        // Arguments are positional, so their order must track the DraftNodeProcessor constructor's
        // parameter order.
        return DraftNodeProcessor(
            flowId,
            designQueryManager,
            designTableManager,
            connectorProvider,
            nodeStatesSubscriptionManager,
            nodeProcessingStorage,
            designTableDBLoader,
            dataSourceNodeProcessing,
            fileRegistry,
        )
    }
}
