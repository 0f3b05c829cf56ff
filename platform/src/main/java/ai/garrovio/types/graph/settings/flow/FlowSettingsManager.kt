package ai.garrovio.types.graph.settings.flow

import ai.garrovio.types.identifiers.FlowId
import java.util.concurrent.ConcurrentHashMap

/** Hands out the settings of flows: each flow's own once they are known, the defaults otherwise. */
class FlowSettingsManager(private val defaults: ExactFlowSettings = ExactFlowSettings()) {
    private val byFlow = ConcurrentHashMap<FlowId, ExactFlowSettings>()

    /** The default settings. */
    fun flowSettings(): FlowSettings = FlowSettingsImpl(defaults)

    /** The settings of [flowId]: [exactFlowSettings] when given (they are kept for the flow), else the kept ones. */
    fun withExactFlowSettings(flowId: FlowId, exactFlowSettings: ExactFlowSettings? = null): FlowSettings {
        if (exactFlowSettings != null) byFlow[flowId] = exactFlowSettings
        return FlowSettingsImpl(byFlow[flowId] ?: defaults)
    }
}
