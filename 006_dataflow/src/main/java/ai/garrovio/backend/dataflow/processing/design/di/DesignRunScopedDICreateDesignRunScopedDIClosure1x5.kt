/*
 * Provides a function object that a Kodein binding calls to build a DesignRunUpdateManager inside
 * a context scoped to a FlowId. Each call resolves seven collaborators by type from the binding
 * context it receives. It also passes that same context to a further closure for the last
 * argument, so every part comes from the scope of the one flow.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.graph.GraphManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Builds the update manager of a design run from the flow-scoped container.
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x5 :
    (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunUpdateManager {

    /**
     * The arguments are positional, so their order must match the DesignRunUpdateManager
     * constructor. If any type has no binding, the lookup throws and no manager is built.
     */
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunUpdateManager =
        DesignRunUpdateManager(
            singleton.instance<DesignRunStateController>(),
            singleton.instance<FlowManager>(),
            singleton.instance<GraphManager>(),
            singleton.instance<DesignTableLoader>(),
            singleton.instance<NodeStatesSubscriptionManager>(),
            singleton.instance<NodesRecalculationProcessor>(),
            singleton.instance<DraftNodeProcessor>(),
            DesignRunScopedDICreateDesignRunScopedDIClosure1x5x1(singleton)
        )
}
