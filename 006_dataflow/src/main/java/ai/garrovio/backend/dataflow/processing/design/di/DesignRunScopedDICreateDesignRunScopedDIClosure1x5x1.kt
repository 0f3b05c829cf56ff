/*
 * Wraps a flow-scoped binding scope in a no-argument function, so the DesignRunCompilationManager
 * is resolved only when the function is called.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Lazily resolves the DesignRunCompilationManager from the flow-scoped DI.
internal class DesignRunScopedDICreateDesignRunScopedDIClosure1x5x1(
    private val scope: NoArgBindingDI<ScopeContext<FlowId>>,
) : () -> DesignRunCompilationManager {
    /**
     * The stored scope is queried again on every call, with the type inferred from the return
     * type.
     */
    override fun invoke(): DesignRunCompilationManager = scope.instance()
}
