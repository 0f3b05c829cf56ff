package ai.garrovio.gpt

import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIMessage
import ai.garrovio.gpt.domain.AIRequest

/**
 * The user's chat with the AI model: a request naming no model is answered by the system default model
 * of [aiModelConfigs], and a chat without instructions of its own gets the assistant's.
 */
class GPTChatManager(
    private val aiService: AIService,
    private val aiModelConfigs: AIModelConfigs,
) {
    suspend fun chat(request: AIRequest): AIAnswer {
        val messages = if (request.messages.any { it.role == SYSTEM }) request.messages
        else listOf(AIMessage(SYSTEM, ASSISTANT_INSTRUCTIONS)) + request.messages
        return aiService.request(request.copy(messages = messages, model = request.model ?: aiModelConfigs.systemDefault.model))
    }

    private companion object {
        const val SYSTEM = "system"
        const val ASSISTANT_INSTRUCTIONS =
            "You help the user build data flows in Garrovio: sources, filters, joins, groupings, expressions, " +
                "AI and enrichment columns. Answer briefly; give expressions and SQL ready to paste."
    }
}
