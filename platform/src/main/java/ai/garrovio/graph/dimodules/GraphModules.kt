package ai.garrovio.graph.dimodules

import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.GraphManager
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.instanceOrNull
import org.kodein.di.singleton

/** Binds the [GraphManager] (on the application's [FunctionTable]) and the [ElementFactory]. */
val graphManagerModule = DI.Module(name = "graphManager") {
    bind<GraphManager>() with singleton { GraphManager(instance<FunctionTable>()) }
    bind<ElementFactory>() with singleton { ElementFactory() }
}

/** The tag of the binding that reads the settings a flow was saved with, `(FlowId) -> ExactFlowSettings?`. */
const val SAVED_FLOW_SETTINGS = "savedFlowSettings"

/**
 * Binds the [FlowSettingsManager] that hands out each flow's settings: those it was saved with, read by the
 * [SAVED_FLOW_SETTINGS] binding when there is one, the defaults for flows without their own.
 */
val prodFlowSettingsModule = DI.Module(name = "prodFlowSettings") {
    bind<FlowSettingsManager>() with singleton {
        FlowSettingsManager(savedSettings = instanceOrNull<(FlowId) -> ExactFlowSettings?>(SAVED_FLOW_SETTINGS) ?: { null })
    }
}
