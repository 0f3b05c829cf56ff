package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.GraphMemoryId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

// The createItems operation posts graph memories, logs how long the request took, and turns
// the response into the map of created identifiers or a backend error.
class GraphMemoryRepositoryClient : IdRepositoryClient(), GraphMemoryRepository {

    override suspend fun createItems(items: List<GraphMemory>): Map<GraphMemoryId, GraphMemoryId> {
        val path = "createItems"
        val method = "POST"
        val url = "$apiUri/$path"
        val warnThreshold = 500.milliseconds
        // Timing below the threshold is only logged at debug level when not restricted to warnings.
        val warnOnly = true
        val result: Result<Map<GraphMemoryId, GraphMemoryId>> = try {
            val (res, time) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    GraphMemoryRepositoryClientCreateItemsInlinedCallPostOrThrowClosure(this, this, path, items)
                )
            }
            if (time > warnThreshold) {
                logger.warn(GraphMemoryRepositoryClientCreateItemsInlinedCallPostOrThrowClosure2(time, method, url))
            } else if (!warnOnly) {
                logger.debug(GraphMemoryRepositoryClientCreateItemsInlinedCallPostOrThrowClosure3(time, method, url))
            }
            if (res.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $url"))
            } else {
                val body = res.body<Map<GraphMemoryId, GraphMemoryId>?>()
                if (body == null) {
                    Result.failure(EmptyResponseException("No response from $url"))
                } else {
                    Result.success(body)
                }
            }
        } catch (exception: ClientRequestException) {
            Result.failure(BackendException(exception.response.status.value, exception.response.bodyAsText(), exception))
        } catch (exception: Exception) {
            logger.error(exception, GraphMemoryRepositoryClientCreateItemsInlinedCallPostOrThrowClosure4(method, url))
            Result.failure(exception)
        }
        return result.getOrThrow()
    }

}
