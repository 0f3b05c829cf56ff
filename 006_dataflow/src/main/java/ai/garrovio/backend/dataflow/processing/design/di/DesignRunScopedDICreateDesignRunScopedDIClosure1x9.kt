/*
 * Returns a new NodeProcessingStorage on every invoke call. The binding context argument is never
 * read, so the storage needs no other dependencies.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x9 : (NoArgBindingDI<ScopeContext<FlowId>>) -> NodeProcessingStorage {

    override fun invoke(di: NoArgBindingDI<ScopeContext<FlowId>>): NodeProcessingStorage {
        return NodeProcessingStorage()
    }
}
