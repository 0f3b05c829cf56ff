package ai.garrovio.graph.nodes.dictionary

import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The result of an external call for a row, and the status the service gave it. */
data class ResultWithStatus(
    val result: Any?,
    val status: String,
)

/** A row sent to an external service: its index in the input ([id]) and the values sent. */
data class ProcessingRow(
    val id: Int,
    val values: List<Any?>,
)

/**
 * The rows of a node's input that its external calls are made for ([selectedData]), out of
 * [allRowsCount] rows, with the input columns the calls read ([usedFields]); [allAtOnce] when every row is sent.
 */
data class DataForExternalCalls(
    val selectedData: List<ProcessingRow>,
    val allRowsCount: Int,
    val usedFields: List<CompiledField> = emptyList(),
    val allAtOnce: Boolean = false,
) {
    /** The index of the first row sent (0 when none is). */
    fun firstRowIndex(): Int = selectedData.firstOrNull()?.id ?: 0

    companion object {
        /** One call, for no row: a node that calls once for its whole table. */
        val allAtOnce = DataForExternalCalls(listOf(ProcessingRow(0, emptyList())), 1, allAtOnce = true)
    }
}

/** Whether a text is a JSON object or array: such input values compare by their content, not their spelling. */
val stringJsonPredicate: (String) -> Boolean = { text ->
    val trimmed = text.trim()
    (trimmed.startsWith("{") && trimmed.endsWith("}")) || (trimmed.startsWith("[") && trimmed.endsWith("]"))
}

/** Whether an external call is to be made for a row whose filter column holds this value: when the value is empty. */
fun Any?.filterValueIsEmpty(): Boolean = this == null || toString().isBlank()

private fun parseJsonOrNull(text: String): JsonElement? =
    if (stringJsonPredicate(text)) runCatching { Json.parseToJsonElement(text) }.getOrNull() else null

/**
 * The result kept in [entries] for a row whose input values are these. When the kept inputs hold JSON
 * ([inputContainsJson]), JSON values match when their content is equal (whatever their spacing or key order).
 */
fun List<String>.getOutputValueFromDictionaryWithInputString(
    entries: Map<List<String>, ResultWithStatus>,
    inputContainsJson: Boolean,
): ResultWithStatus? {
    entries[this]?.let { return it }
    if (!inputContainsJson || none(stringJsonPredicate)) return null
    val key = map { parseJsonOrNull(it) ?: it }
    return entries.entries.firstOrNull { (inputs, _) ->
        inputs.size == key.size && inputs.indices.all { index ->
            val value = key[index]
            if (value is JsonElement) parseJsonOrNull(inputs[index]) == value else inputs[index] == value
        }
    }?.value
}
