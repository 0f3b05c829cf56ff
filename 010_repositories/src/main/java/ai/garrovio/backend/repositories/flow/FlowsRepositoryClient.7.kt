package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

// Repository client that talks to the backend about flows.
// copyDataFlow posts the flow id, times the call, logs slow calls and failures,
// and returns the id from the response or throws.
class FlowsRepositoryClient() : IdRepositoryClient(), FlowsRepository {

    override suspend fun copyDataFlow(flowId: FlowId): FlowId {
        val action = "copyDataFlow"
        val method = "POST"
        val uri = "$apiUri/$action"

        return try {
            val start = TimeSource.Monotonic.markNow()
            val response = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                post(action, flowId)
            }
            val duration = start.elapsedNow()
            // Only slow calls are logged; the debug log is switched off.
            val warnOnly = true
            if (duration > 500.milliseconds) {
                logger.warn { "$method $uri took $duration" }
            } else if (!warnOnly) {
                logger.debug { "$method $uri took $duration" }
            }
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $uri"))
            } else {
                val result = response.body<FlowId?>()
                if (result == null) {
                    Result.failure(EmptyResponseException("No response from $uri"))
                } else {
                    Result.success(result)
                }
            }
        } catch (cause: ClientRequestException) {
            Result.failure(BackendException(cause.response.status.value, cause.response.bodyAsText(), cause))
        } catch (cause: Exception) {
            logger.error(cause) { "$method $uri failed" }
            Result.failure(cause)
        }.getOrThrow()
    }
}
