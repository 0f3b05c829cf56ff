/*
 * Builds a NodesRecalculationProcessor for a Kodein binding whose context is a
 * ScopeContext<FlowId>. It pulls the flow id and five other dependencies from the same container.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import kotlinx.coroutines.CoroutineScope

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * A singleton function object that a binding can hold as its creation function; each invoke call
 * constructs a new processor.
 */
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x11 : (NoArgBindingDI<ScopeContext<FlowId>>) -> NodesRecalculationProcessor {
    override fun invoke(kodein: NoArgBindingDI<ScopeContext<FlowId>>): NodesRecalculationProcessor {
        val instanceFlowId = kodein.instance<FlowId>()

        // Arguments are passed by position, so their order must match the
        // NodesRecalculationProcessor constructor, with the flow id fetched above first.
        return NodesRecalculationProcessor(
            instanceFlowId,
            kodein.instance<CoroutineScope>(),
            kodein.instance<Lifetime>(),
            kodein.instance<NodeStatesSubscriptionManager>(),
            kodein.instance<DraftNodeProcessor>(),
            kodein.instance<DesignTableLoader>(),
        )
    }
}
