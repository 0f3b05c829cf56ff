/*
 * Asks an AI model for a cell value, a column schema or SQL, and turns its text answers into
 * results. Each method builds its messages with PromptBuilder and sends them through the private
 * ask. ask sets a fresh request id and falls back to aiModelConfigs' system default when no model
 * is given. Failures differ: requestValue and generateSQL let service exceptions through.
 * requestStructuredOutputSchema returns the error text as the pair's first element, and
 * generateSQL returns two nulls for an answer without SQL.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIColumnMeta
import ai.garrovio.gpt.domain.AIMessage
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.GPTResultField
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.gpt.domain.StructuredOutput
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/** What the AI nodes ask the AI model; requests are made with the node's key [EnrichmentApiKeyId]. */
interface GPTManager {
    /** The answer to [prompt] (a row's prompt, its columns filled in) as a cell value, following [config]'s structured output. */
    suspend fun requestValue(prompt: String, apiKeyId: EnrichmentApiKeyId, config: AIRequestConfig): String

    /** The column [prompt] gives when run on each row, or the error that prevented it (first). */
    suspend fun requestStructuredOutputSchema(prompt: String, apiKeyId: EnrichmentApiKeyId): Pair<String?, AIColumnMeta?>

    /** SQL over the inputs of [request] written with system names, and the columns of its result; nulls when the model gave none. */
    suspend fun generateSQL(
        request: RequestWithInputs,
        apiKeyId: EnrichmentApiKeyId,
        config: AIRequestConfig,
    ): Pair<String?, List<GPTResultField>?>
}

/** Asks [aiService], with the model of the request's config or the system default of [aiModelConfigs]. */
class GPTManagerImpl(
    private val aiService: AIService,
    private val aiModelConfigs: AIModelConfigs,
    private val json: Json,
) : GPTManager {

    override suspend fun requestValue(prompt: String, apiKeyId: EnrichmentApiKeyId, config: AIRequestConfig): String {
        // The same structuredOutput shapes the instruction and, below, how the answer is read.
        val answer = ask(PromptBuilder.valueMessages(prompt, config.structuredOutput), apiKeyId, config.model)
        // Without structured output the answer's text is kept with code fences removed. Otherwise
        // a JSON string, number or boolean gives its content, JSON null gives "", and an object or
        // array is kept as JSON text.
        return PromptBuilder.cellValue(answer, config.structuredOutput)
    }

    override suspend fun requestStructuredOutputSchema(prompt: String, apiKeyId: EnrichmentApiKeyId): Pair<String?, AIColumnMeta?> {
        // Cancellation is rethrown so the coroutine still stops. Any other failure becomes the
        // message, else the exception's class name.
        val answer = try {
            // Always the system default model, since no config is passed here.
            ask(PromptBuilder.columnSchemaMessages(prompt), apiKeyId, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn { "The column of a prompt could not be asked for: ${e.message}" }
            return (e.message ?: e::class.simpleName) to null
        }
        // A JSON array or an answer with no JSON is refused, as is an object.
        val answerObject = PromptBuilder.extractJson(answer) as? JsonObject
            ?: return "The model's answer is not JSON: ${answer.take(200)}" to null
        // Example: {"name": " Price ", "schema": {"type": "number"}} gives AIColumnMeta("Price",
        // StructuredOutput("Price", that schema)).
        val name = (answerObject["name"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val schema = answerObject["schema"] as? JsonObject
        if (name.isEmpty() || schema == null) return "The model's answer has no column name or schema: ${answer.take(200)}" to null
        return null to AIColumnMeta(name, StructuredOutput(name, schema))
    }

    override suspend fun generateSQL(
        request: RequestWithInputs,
        apiKeyId: EnrichmentApiKeyId,
        config: AIRequestConfig,
    ): Pair<String?, List<GPTResultField>?> {
        val answer = ask(PromptBuilder.sqlMessages(request), apiKeyId, config.model)
        val answerObject = PromptBuilder.extractJson(answer) as? JsonObject
        // One trailing semicolon is removed after trimming: "SELECT 1;" gives "SELECT 1".
        val sql = (answerObject?.get("sql") as? JsonPrimitive)?.contentOrNull?.trim()?.removeSuffix(";")
        if (answerObject == null || sql.isNullOrBlank()) {
            logger.warn { "The model gave no SQL: ${answer.take(200)}" }
            return null to null
        }
        // A column entry that is not an object, or lacks a "name" primitive, makes the whole list
        // null while the SQL is still returned. A missing or null "type" becomes "text".
        val columns = runCatching {
            answerObject["columns"]?.jsonArray?.map { column ->
                val field = column.jsonObject
                GPTResultField(
                    name = (field["name"] as JsonPrimitive).content,
                    type = (field["type"] as? JsonPrimitive)?.contentOrNull ?: "text",
                )
            }
        }.getOrNull()
        return sql to columns
    }

    private suspend fun ask(messages: List<AIMessage>, apiKeyId: EnrichmentApiKeyId, model: String?): String {
        // Each call gets its own random requestId, which the debug log shows.
        val request = AIRequest(
            requestId = UUID.randomUUID().toString(),
            messages = messages,
            model = model ?: aiModelConfigs.systemDefault.model,
            apiKeyId = apiKeyId,
        )
        // Only the first 500 characters of the serialized request are logged.
        logger.debug { "AI request ${request.requestId}: ${json.encodeToString(AIRequest.serializer(), request).take(500)}" }
        return aiService.request(request).content
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
