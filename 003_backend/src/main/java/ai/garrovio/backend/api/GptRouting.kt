/*
 * Registers a POST route that unwraps a chat-completion request, passes it to the AI service and
 * replies with a response envelope tagged with the request's id.
 */
package ai.garrovio.backend.api

import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.api.exceptions.AppApiException
import ai.garrovio.types.api.exceptions.AppErrorDetails
import ai.garrovio.types.api.exceptions.CommonAppException
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

private val logger = KotlinLogging.logger {}
fun Route.gpt(
    aiService: AIService
) {
    post("/api/v1/gpt/chat-completion") {
        val aiRequest = call.receive<AppApiRequest<AIRequest>>().data
        val requestId = aiRequest.requestId
        logger.info { "Received gpt request with requestId: $requestId" }
        // Only CommonAppException is caught: it becomes an error envelope with the same requestId,
        // while any other exception escapes this handler.
        val response: AppApiResponse<AIAnswer> = try {
            AppApiResponse.success(requestId, aiService.request(aiRequest))
        } catch (exception: CommonAppException) {
            val apiException = AppApiException.createFromAppException(exception)
            AppApiResponse.error(requestId, AppErrorDetails.create(apiException, exception))
        }
        // One respond call serves both the success and the error envelope.
        call.respond(response)
    }
}
