/*
 * Builds a DesignRunInstance each time it is invoked, by asking the Kodein binding context of a
 * flow-keyed scope for twelve dependencies and passing them straight to the constructor. The
 * object itself is the factory function, a NoArgBindingDI receiver mapped to an instance, so the
 * container decides when it runs and whether its result is shared. Nothing here caches or checks
 * values.
 */
package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunInstance
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Assembles a DesignRunInstance from the bindings of the flow-scoped container.
internal object DesignRunScopedDICreateDesignRunScopedDIClosure1x7 : (NoArgBindingDI<ScopeContext<FlowId>>) -> DesignRunInstance {
  /**
   * Every dependency is resolved before construction starts, so if any binding is missing, Kodein
   * throws and no DesignRunInstance is created.
   */
  override fun invoke(bindingDI: NoArgBindingDI<ScopeContext<FlowId>>): DesignRunInstance {
    val lifetime: Lifetime = bindingDI.instance()
    // Each instance() call picks its binding by the declared type of the local variable, so these
    // explicit type annotations choose what is injected.
    val processor: DraftNodeProcessor = bindingDI.instance()
    val stateController: DesignRunStateController = bindingDI.instance()
    val subscriptionManager: DesignRunSubscriptionManager = bindingDI.instance()
    val updateManager: DesignRunUpdateManager = bindingDI.instance()
    val compilationManager: DesignRunCompilationManager = bindingDI.instance()
    val queryManager: DesignRunQueryManager = bindingDI.instance()
    val flowManager: FlowManager = bindingDI.instance()
    val settingsManager: FlowSettingsManager = bindingDI.instance()
    val statusesSubscriptionManager: NodeStatesSubscriptionManager = bindingDI.instance()
    // The lookup uses the type NodesRecalculationProcessor; the local name plays no part in
    // resolution.
    val outputsSetupManager: NodesRecalculationProcessor = bindingDI.instance()
    val tableManager: DesignRunTableManager = bindingDI.instance()
    // Arguments are passed by position, so their order must follow the constructor's parameter
    // list.
    return DesignRunInstance(lifetime, processor, stateController, subscriptionManager, updateManager, compilationManager, queryManager, flowManager, settingsManager, statusesSubscriptionManager, outputsSetupManager, tableManager)
  }
}
