/*
 * Kodein factory assembling a DesignRunSubscriptionManager from four collaborators resolved from
 * the container, among them the state controller.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunSubscriptionManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x3 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunSubscriptionManager {
    override fun invoke(binding: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunSubscriptionManager = with(binding) {
        // Arguments are matched by type; a missing binding for any of them makes Kodein throw when
        // this factory runs.
        DesignRunSubscriptionManager(
            stateController = instance(),
            nodeStatesStorage = instance(),
            nodesRecalculation = instance(),
            queryManagerProvider = instance(),
        )
    }
}
