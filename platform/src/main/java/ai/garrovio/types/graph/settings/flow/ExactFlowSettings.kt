package ai.garrovio.types.graph.settings.flow

import ai.garrovio.expressions.settings.DefinedParameters
import ai.garrovio.types.datetime.CurrentDateTime
import ai.garrovio.types.graph.settings.SampleSettings
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Settings every flow has: its name, and the schema that holds the system tables of its database. */
@Serializable
data class CommonSettings(
    val flowName: String? = null,
    val systemSchema: String = "",
) {
    /** A copy changed by [body]. */
    fun commonSettings(body: CommonSettingsBuilder.() -> Unit): CommonSettings = commonSettings(this, body)
}

/**
 * Date and time settings of a flow: the time zone its dates are read and shown in, and, when set,
 * the fixed moment that `Now()` and `Today()` stand for (tests and replays of a run).
 */
@Serializable
data class DateTimeSettings(
    val timeZone: String? = null,
    @Transient val now: (() -> CurrentDateTime)? = null,
)

/** The settings stored with a flow, as the user set them, and the parameters its expressions read (`flow.name`). */
@Serializable
data class ExactFlowSettings(
    val commonSettings: CommonSettings = CommonSettings(),
    val dateTimeSettings: DateTimeSettings = DateTimeSettings(),
    val sampleSettings: SampleSettings = SampleSettings(),
    val definedParameters: DefinedParameters = DefinedParameters(),
) {
    fun withCommonSettings(commonSettings: CommonSettings): ExactFlowSettings = copy(commonSettings = commonSettings)

    /** A copy changed by [body]. */
    fun exactFlowSettings(body: ExactFlowSettingsBuilder.() -> Unit): ExactFlowSettings = exactFlowSettings(this, body)
}

class CommonSettingsBuilder(base: CommonSettings) {
    var flowName: String? = base.flowName
    var systemSchema: String = base.systemSchema

    fun build(): CommonSettings = CommonSettings(flowName, systemSchema)
}

class ExactFlowSettingsBuilder(base: ExactFlowSettings) {
    var commonSettings: CommonSettings = base.commonSettings
    var dateTimeSettings: DateTimeSettings = base.dateTimeSettings
    var sampleSettings: SampleSettings = base.sampleSettings
    var definedParameters: DefinedParameters = base.definedParameters

    fun build(): ExactFlowSettings = ExactFlowSettings(commonSettings, dateTimeSettings, sampleSettings, definedParameters)
}

/** [base] changed by [body]. */
fun commonSettings(base: CommonSettings, body: CommonSettingsBuilder.() -> Unit): CommonSettings =
    CommonSettingsBuilder(base).apply(body).build()

/** [base] (the defaults when null) changed by [body]. */
fun exactFlowSettings(base: ExactFlowSettings?, body: ExactFlowSettingsBuilder.() -> Unit): ExactFlowSettings =
    ExactFlowSettingsBuilder(base ?: ExactFlowSettings()).apply(body).build()

/** Default settings changed by [body]. */
fun exactFlowSettings(body: ExactFlowSettingsBuilder.() -> Unit): ExactFlowSettings = exactFlowSettings(ExactFlowSettings(), body)
