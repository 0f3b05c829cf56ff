package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

/** One message of a chat with the AI model; [role] is `system`, `user` or `assistant`. */
@Serializable
data class AIMessage(
    val role: String,
    val content: String,
)

/** A chat request of the front end; without a [model], the active GPT model answers. */
@Serializable
data class AIRequest(
    val requestId: String,
    val messages: List<AIMessage>,
    val model: String? = null,
)

/** The model's reply to an [AIRequest], and the tokens it took. */
@Serializable
data class AIAnswer(
    val content: String,
    val model: String,
    val usedTokens: Long = 0,
)
