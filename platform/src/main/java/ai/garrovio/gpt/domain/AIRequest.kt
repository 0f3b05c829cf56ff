package ai.garrovio.gpt.domain

import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import kotlinx.serialization.Serializable

/** One message of a chat with the AI model; [role] is `system`, `user` or `assistant`. */
@Serializable
data class AIMessage(
    val role: String,
    val content: String,
)

/**
 * A chat request of the front end; without a [model], the active GPT model answers. Requests of AI
 * nodes carry the key the node was set up with ([apiKeyId]), on whose account they are made.
 */
@Serializable
data class AIRequest(
    val requestId: String,
    val messages: List<AIMessage>,
    val model: String? = null,
    val apiKeyId: EnrichmentApiKeyId? = null,
)

/** The model's reply to an [AIRequest], and the tokens it took. */
@Serializable
data class AIAnswer(
    val content: String,
    val model: String,
    val usedTokens: Long = 0,
)
