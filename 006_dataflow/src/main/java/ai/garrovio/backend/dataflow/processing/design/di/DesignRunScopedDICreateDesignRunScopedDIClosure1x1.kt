/*
 * Yields the FlowId of the current design-run scope by reading the id from its ScopeContext.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId

import org.kodein.di.bindings.NoArgBindingDI

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x1 : (NoArgBindingDI<ScopeContext<FlowId>>) -> FlowId {

    override fun invoke(di: NoArgBindingDI<ScopeContext<FlowId>>): FlowId =
        di.context.id
}
