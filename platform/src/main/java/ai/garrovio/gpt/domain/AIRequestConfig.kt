package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The JSON Schema ([schema]) the model's answers must follow, under a short [name]; empty when answers are plain text. */
@Serializable
data class StructuredOutput(
    val name: String = "",
    val schema: JsonElement = JsonObject(emptyMap()),
) {
    fun isEmpty(): Boolean = schema is JsonObject && schema.isEmpty()
}

/** How an AI node asks the model: the [model] (the system default when null) and the answers' [structuredOutput]. */
@Serializable
data class AIRequestConfig(
    val model: String? = null,
    val structuredOutput: StructuredOutput = StructuredOutput(),
)

/** A new column an AI prompt gives, as the model named and typed it: its [name] and the JSON Schema of its values. */
@Serializable
data class AIColumnMeta(
    val name: String,
    val schema: StructuredOutput,
)

/** A column of the result of SQL the model wrote: its [name] and its SQL [type]. */
@Serializable
data class GPTResultField(
    val name: String,
    val type: String,
)
