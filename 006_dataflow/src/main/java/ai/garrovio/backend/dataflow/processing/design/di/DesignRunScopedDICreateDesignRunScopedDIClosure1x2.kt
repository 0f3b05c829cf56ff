/*
 * Kodein factory creating a DesignRunStateController for the flow that keys the current scope;
 * lifetime and coroutine scope come from the container.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance
import java.util.concurrent.atomic.AtomicBoolean

internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x2 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunStateController {
    override fun invoke(binding: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunStateController {
        // The id is taken from the scope context, so each scoped controller is bound to its own
        // flow.
        val flowId = binding.context.id
        with(binding) {
            // Each call gets a fresh isTest flag that starts as false.
            return DesignRunStateController(
                flowId = flowId,
                lifetime = instance(),
                coroutineScope = instance(),
                isTest = AtomicBoolean(false)
            )
        }
    }
}
