/*
 * Builds a DataSourceNodeProcessing for one flow's scope by pulling the flow id and eight services
 * out of a Kodein binding context typed by ScopeContext<FlowId>. Each service is resolved into a
 * local first, then all are passed to the constructor positionally.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.graph.GraphManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x8 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DataSourceNodeProcessing {

    /**
     * Each instance() call picks its binding from the declared type of its local. A missing
     * binding makes Kodein throw before the constructor runs, so no partly built object escapes.
     */
    override fun invoke(di: NoArgBindingDI<ScopeContext<FlowId>>): DataSourceNodeProcessing {
        // The FlowId comes from the same binding context as the services, so it is whatever that
        // context binds for FlowId.
        val id: FlowId = di.instance()
        val dataImageManager: DataImageManager  = di.instance()
        val dataImporter: DataImporter = di.instance()
        val nodeStatesSubscriptionManager: NodeStatesSubscriptionManager = di.instance()
        val designRunTableManager: DesignRunTableManager = di.instance()
        val graphManager: GraphManager = di.instance()
        val connectorProvider: ConnectorProvider = di.instance()
        val fileParser: FileParser = di.instance()
        val driveItemManager: DriveItemManager = di.instance()

        // Arguments are positional, so their order must match the DataSourceNodeProcessing
        // constructor parameters. Adding or reordering a dependency means changing both the locals
        // above and this call.
        return DataSourceNodeProcessing(
            id,
            dataImageManager,
            dataImporter,
            nodeStatesSubscriptionManager,
            designRunTableManager,
            graphManager,
            connectorProvider,
            fileParser,
            driveItemManager
        )
    }
}
