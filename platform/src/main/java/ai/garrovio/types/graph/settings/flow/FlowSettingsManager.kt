package ai.garrovio.types.graph.settings.flow

import ai.garrovio.types.identifiers.FlowId
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out the settings of flows: each flow's own once they are known (given, or read by [savedSettings] from
 * where the flow is kept), the defaults otherwise.
 */
class FlowSettingsManager(
    private val defaults: ExactFlowSettings = ExactFlowSettings(),
    private val savedSettings: (FlowId) -> ExactFlowSettings? = { null },
) {
    private val byFlow = ConcurrentHashMap<FlowId, ExactFlowSettings>()

    /** The default settings. */
    fun flowSettings(): FlowSettings = FlowSettingsImpl(defaults)

    /**
     * The settings of [flowId]: [exactFlowSettings] when given (they are kept for the flow), else the kept ones.
     * A flow that names no time zone runs in the machine's.
     */
    fun withExactFlowSettings(flowId: FlowId, exactFlowSettings: ExactFlowSettings? = null): FlowSettings {
        if (exactFlowSettings != null) byFlow[flowId] = exactFlowSettings
        val settings = byFlow[flowId] ?: savedSettings(flowId)?.also { byFlow[flowId] = it } ?: defaults
        if (settings.dateTimeSettings.timeZone != null) return FlowSettingsImpl(settings)
        return FlowSettingsImpl(settings.copy(dateTimeSettings = settings.dateTimeSettings.copy(timeZone = ZoneId.systemDefault().id)))
    }
}
