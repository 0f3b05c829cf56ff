package ai.garrovio.gpt.columnMeta

import kotlinx.serialization.Serializable

/** A column as the AI model is shown it: its name, type, and sample values. */
@Serializable
class GPTColumnMeta(
    val name: String,
    val type: String,
    val values: Array<String>,
)
