package ai.garrovio.gpt.domain

import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import kotlinx.serialization.Serializable

/** The columns of an input table of an AI node, under the alias the prompt names it by. */
@Serializable
data class InputData(
    val alias: String,
    val columns: List<GPTColumnMeta>,
)

/**
 * A prompt over input tables: the user's prompt, the inputs' columns, the replacements of
 * system column names by the names the user sees, and the JSON schema the answer must follow.
 */
@Serializable
data class RequestWithInputs(
    val userPrompt: String,
    val inputs: List<InputData>,
    val replacements: Map<String, String>,
    val jsonSchema: String,
)
