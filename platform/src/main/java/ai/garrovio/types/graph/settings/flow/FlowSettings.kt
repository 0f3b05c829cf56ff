package ai.garrovio.types.graph.settings.flow

import ai.garrovio.expressions.settings.DefinedParameters
import ai.garrovio.expressions.settings.WithDefinedParameters
import ai.garrovio.types.graph.settings.SampleSettings

/** The settings a flow runs with. */
interface FlowSettings {
    /** The settings as stored with the flow. */
    val exactFlowSettings: ExactFlowSettings

    /** The schema (quoted, `catalog.schema` when there is a catalog) of the system tables; empty: the default. */
    val systemSchema: String get() = common().systemSchema

    fun common(): CommonSettings = exactFlowSettings.commonSettings

    fun dateTime(): DateTimeSettings = exactFlowSettings.dateTimeSettings

    fun sample(): SampleSettings = exactFlowSettings.sampleSettings

    /** These settings changed by [body], for this run only. */
    fun updateUserFlowSettings(body: ExactFlowSettingsBuilder.() -> Unit): FlowSettings =
        FlowSettingsImpl(exactFlowSettings(exactFlowSettings, body))
}

/** The settings of a flow, carrying the parameters its expressions read. */
data class FlowSettingsImpl(override val exactFlowSettings: ExactFlowSettings = ExactFlowSettings()) : FlowSettings, WithDefinedParameters {
    override val definedParameters: DefinedParameters get() = exactFlowSettings.definedParameters
}
