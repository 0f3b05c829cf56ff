/*
 * Provides a function object that a Kodein binding calls to build a DesignRunQueryManager inside a
 * context scoped to a FlowId. Every dependency, including the node query manager and the database
 * metadata fetcher, is resolved by type from the single binding context passed in. Each manager
 * built this way therefore holds the instances bound in the scope of the FlowId context it was
 * invoked in.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Builds the query manager of a design run from the flow-scoped container.
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x6 :
    (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunQueryManager {

    /**
     * The nine lookups run in argument order. Because the constructor is positional, any
     * reordering here must match its parameter list. A missing binding for any of these types
     * throws before the manager exists.
     */
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunQueryManager =
        DesignRunQueryManager(
            singleton.instance<DesignRunStateController>(),
            singleton.instance<DataSourceNodeProcessing>(),
            singleton.instance<NodeStatesSubscriptionManager>(),
            singleton.instance<DesignTableLoader>(),
            singleton.instance<DraftNodeProcessor>(),
            singleton.instance<FlowManager>(),
            singleton.instance<NodesRecalculationProcessor>(),
            singleton.instance<DesignNodeQueryManager>(),
            singleton.instance<SuspendDatabaseMetaFetcher>()
        )
}
