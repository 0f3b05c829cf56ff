// Stands in for the AI service: the model behind AIService is any OpenAI-compatible chat completion
// API, at the base URL of the model's setting (AIModelConfig.baseUrl, this machine by default).
package ai.garrovio.cloud.services.ai

import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIMessage
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.types.api.exceptions.gpt.AIException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/** The tag of the [AIService] that reaches the model itself, unbilled. */
const val AI_MODEL_TAG = "aiModel"

val aiModule = DI.Module("aiModule") {
    bind<AIService>(tag = AI_MODEL_TAG) with singleton { ChatCompletionAIService(instance()) }
}

/** Sends each request to the chat completion API of its model, or of the system default model. */
class ChatCompletionAIService(
    private val configs: AIModelConfigs,
    private val client: HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    },
) : AIService {

    override suspend fun request(request: AIRequest): AIAnswer {
        val config = request.model
            ?.let { model -> configs.configs.firstOrNull { it.model == model } ?: configs.systemDefault.copy(model = model) }
            ?: configs.systemDefault
        val url = "${config.baseUrl.trimEnd('/')}/chat/completions"
        val response = try {
            client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(ChatCompletionRequest(config.model, request.messages))
            }
        } catch (e: Exception) {
            throw AIException.failToExecute("The AI model ${config.model} at $url can't be reached: ${e.message}")
        }
        if (!response.status.isSuccess()) {
            throw AIException.failToExecute("The AI model ${config.model} at $url answered ${response.status}")
        }
        val completion = response.body<ChatCompletionResponse>()
        val content = completion.choices.firstOrNull()?.message?.content
            ?: throw AIException.failToExecute("The AI model ${config.model} gave no answer")
        return AIAnswer(content, completion.model ?: config.model, completion.usage?.totalTokens ?: 0)
    }
}

@Serializable
private data class ChatCompletionRequest(val model: String, val messages: List<AIMessage>)

@Serializable
private data class ChatCompletionResponse(
    val model: String? = null,
    val choices: List<ChatCompletionChoice> = emptyList(),
    val usage: ChatCompletionUsage? = null,
)

@Serializable
private data class ChatCompletionChoice(val message: AIMessage)

@Serializable
private data class ChatCompletionUsage(@SerialName("total_tokens") val totalTokens: Long = 0)
