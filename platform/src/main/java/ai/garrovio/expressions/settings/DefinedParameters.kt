package ai.garrovio.expressions.settings

import ai.garrovio.expressions.graph.values.Value
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlinx.serialization.Serializable

/** The parameters a flow defines, by name: what `flow.name` reads in its expressions. */
@Serializable
data class DefinedParameters(val value: Map<String, Value> = emptyMap())

/** Flow settings that carry the flow's defined parameters. */
interface WithDefinedParameters {
    val definedParameters: DefinedParameters
}

/** The parameters the flow of these settings defines; none when the settings carry none. */
fun FlowSettings.definedParameters(): DefinedParameters =
    (this as? WithDefinedParameters)?.definedParameters ?: DefinedParameters()
