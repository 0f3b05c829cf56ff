/*
 * Builds a NodeStatesSubscriptionManager for one design run, taking its Lifetime, CoroutineScope
 * and FlowId from the scoped DI.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x10 : (NoArgBindingDI<ScopeContext<FlowId>>) -> NodeStatesSubscriptionManager {

    /**
     * Each argument is resolved by type, so all three bindings must exist for this scope context.
     */
    override fun invoke(di: NoArgBindingDI<ScopeContext<FlowId>>): NodeStatesSubscriptionManager =
        NodeStatesSubscriptionManager(
            lifetime = di.instance(),
            coroutineScope = di.instance(),
            flowId = di.instance(),
        )
}
