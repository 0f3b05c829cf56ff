package ai.garrovio.external.calls.processors.row

import ai.garrovio.expressions.declared.DeclaredPrimitiveValueExpression
import ai.garrovio.expressions.primitive.PrimitiveValueExpression
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.PromptBuilder
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId

/**
 * Asks the AI model [prompt] for a row whose values are those of [usedFields] (the columns the prompt
 * names), and keeps the answer as a value of [fieldType]; an answer that is not such a value is kept as
 * a failure, to be asked again.
 */
class GPTRowProcessor(
    private val prompt: String,
    private val usedFields: List<CompiledField>,
    private val gptManager: GPTManager,
    private val fieldType: FieldType,
    private val apiKeyId: EnrichmentApiKeyId,
    private val requestConfig: AIRequestConfig,
) : RowProcessor {

    override suspend fun processRow(rowIndex: Int, row: List<Any?>, totalRows: Int): RowProcessingResult {
        val key = dictionaryKey(usedFields, usedFields, row)
        val values = usedFields.mapIndexed { index, field -> field.name to row.getOrNull(index).asStringWithFieldType(field.type) }.toMap()
        val answer = gptManager.requestValue(PromptBuilder.fillTemplate(prompt, values), apiKeyId, requestConfig)
        val primitive = when (fieldType) {
            is PrimitiveType -> fieldType
            is SemanticType -> fieldType.underlyingPrimitive
            else -> null
        }
        val entry = if (primitive == null || primitive == PrimitiveType.String || answer.isEmpty()) {
            DictionaryEntry(key, answer)
        } else {
            val parsed = DeclaredPrimitiveValueExpression.parsePrimitiveValueOrNull(PrimitiveValueExpression(answer), primitive)
            if (parsed.value == null) DictionaryEntry(key, "", "Failed: the answer '${answer.take(100)}' is not ${primitive.humanName}")
            else DictionaryEntry(key, parsed.getPreparedRawString())
        }
        return RowProcessingResult(listOf(entry))
    }
}
