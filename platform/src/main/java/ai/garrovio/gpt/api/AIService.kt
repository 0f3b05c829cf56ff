package ai.garrovio.gpt.api

import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest

/** Answers chat requests with an AI model. */
interface AIService {
    suspend fun request(request: AIRequest): AIAnswer
}
