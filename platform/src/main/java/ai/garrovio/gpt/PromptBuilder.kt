package ai.garrovio.gpt

import ai.garrovio.gpt.domain.AIMessage
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.gpt.domain.StructuredOutput
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Builds the messages sent to the AI model, and reads its answers. */
object PromptBuilder {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private const val SYSTEM = "system"
    private const val USER = "user"

    /**
     * [template] with each `{column}` replaced by the column's value in [values] (by exact name, else by
     * the only name equal ignoring case); `{{` and `}}` stand for braces, an unknown name stays as written.
     */
    fun fillTemplate(template: String, values: Map<String, String>): String {
        val result = StringBuilder(template.length)
        var i = 0
        while (i < template.length) {
            val c = template[i]
            if ((c == '{' || c == '}') && template.getOrNull(i + 1) == c) {
                result.append(c)
                i += 2
                continue
            }
            val end = if (c == '{') template.indexOf('}', i + 1) else -1
            if (end < 0) {
                result.append(c)
                i++
                continue
            }
            val name = template.substring(i + 1, end).trim()
            val value = values[name] ?: values.entries.filter { it.key.equals(name, ignoreCase = true) }.singleOrNull()?.value
            result.append(value ?: template.substring(i, end + 1))
            i = end + 1
        }
        return result.toString()
    }

    /** Asks for the value of one cell: the answer alone, as JSON following [structuredOutput] when it is set. */
    fun valueMessages(prompt: String, structuredOutput: StructuredOutput): List<AIMessage> {
        val format = if (structuredOutput.isEmpty()) {
            "Answer with the value alone, without explanations, quotes or formatting."
        } else {
            "Answer with JSON alone, without explanations or formatting, following this JSON Schema: " +
                json.encodeToString(JsonElement.serializer(), structuredOutput.schema)
        }
        return listOf(
            AIMessage(SYSTEM, "You fill one cell of a data table from the user's instruction, which holds the values of the row. $format"),
            AIMessage(USER, prompt),
        )
    }

    /** Asks for the column an instruction gives: its short name and the JSON Schema of its values. */
    fun columnSchemaMessages(prompt: String): List<AIMessage> = listOf(
        AIMessage(
            SYSTEM,
            "The user's instruction will be run on each row of a data table and its answer kept in a new column. " +
                "Name the column (a few words) and give the JSON Schema of the answer: {\"type\": \"string\"}, " +
                "\"integer\", \"number\", \"boolean\", a string with format \"date\", \"time\" or \"date-time\", " +
                "an \"array\" of \"items\", or an \"object\" of \"properties\" when the answer has several parts. " +
                "Answer with JSON alone: {\"name\": \"...\", \"schema\": {...}}.",
        ),
        AIMessage(USER, prompt),
    )

    /** Asks for one PostgreSQL query over the inputs of [request], written with the system names of its replacements. */
    fun sqlMessages(request: RequestWithInputs): List<AIMessage> {
        val tables = request.inputs.joinToString("\n") { input ->
            "Table ${input.alias}:\n" + input.columns.joinToString("\n") { column ->
                "  ${column.name} (${column.type}), for example: " + column.values.take(5).joinToString(", ")
            }
        }
        val names = request.replacements.entries.joinToString("\n") { (system, human) -> "  $system stands for $human" }
        val schema = request.jsonSchema.takeUnless { it.isBlank() || it == "{}" }
            ?.let { "\nEach row of the result must follow this JSON Schema: $it" }
            .orEmpty()
        return listOf(
            AIMessage(
                SYSTEM,
                "You write one PostgreSQL SELECT query over the tables below. Write every table and column by its " +
                    "system name, never by the name it stands for.\n$tables\nSystem names:\n$names$schema\n" +
                    "Answer with JSON alone: {\"sql\": \"...\", \"columns\": [{\"name\": \"...\", \"type\": \"...\"}]}, " +
                    "the columns being those of the query's result with their PostgreSQL types.",
            ),
            AIMessage(USER, request.userPrompt),
        )
    }

    /** The JSON value in [answer]: the answer itself, within code fences, or its outermost object or array; null when there is none. */
    fun extractJson(answer: String): JsonElement? {
        val text = stripFences(answer)
        parse(text)?.let { return it }
        val start = text.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return null
        val end = text.lastIndexOf(if (text[start] == '{') '}' else ']')
        return if (end > start) parse(text.substring(start, end + 1)) else null
    }

    /**
     * The value an answer gives for a cell, as dictionaries keep it: with [structuredOutput] the JSON of the
     * answer (a text, number or boolean as itself), else the answer's text.
     */
    fun cellValue(answer: String, structuredOutput: StructuredOutput): String {
        if (structuredOutput.isEmpty()) return stripFences(answer)
        return when (val value = extractJson(answer)) {
            null -> stripFences(answer)
            JsonNull -> ""
            is JsonPrimitive -> value.content
            else -> value.toString()
        }
    }

    private fun parse(text: String): JsonElement? = runCatching { json.parseToJsonElement(text) }.getOrNull()

    private fun stripFences(text: String): String {
        val trimmed = text.trim()
        if (!trimmed.startsWith("```")) return trimmed
        return trimmed.removePrefix("```").substringAfter('\n', "").substringBeforeLast("```").trim()
    }
}
