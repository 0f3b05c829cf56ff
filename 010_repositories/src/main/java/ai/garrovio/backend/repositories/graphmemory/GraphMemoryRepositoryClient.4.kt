package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class GraphMemoryRepositoryClient : IdRepositoryClient(), GraphMemoryRepository {

    /**
     * Call the backend to create a graph memory
     * @param flowId the flow id
     * @param dictionaries the dictionaries
     * @return the graph memory id
     */
    override suspend fun create(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?
    ): GraphMemoryId {
        val path = "create"
        val body = DictionariesRepositoryEvent(
            flowId = flowId,
            dictionaries = dictionaries,
            permissions = permissions
        )
        val fullPath = "$apiUri/$path"
        // Only slow calls are logged; fast ones are not reported
        val warnOnly = true
        val result: Result<GraphMemoryId> = try {
            val (response, time) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                    post(path, body)
                }
            }
            if (time > 500.milliseconds) {
                logger.warn { "POST $fullPath took $time" }
            } else if (!warnOnly) {
                logger.debug { "POST $fullPath took $time" }
            }
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $fullPath"))
            } else {
                val graph = response.body<GraphMemoryId?>()
                if (graph == null) {
                    Result.failure(EmptyResponseException("No response from $fullPath"))
                } else {
                    Result.success(graph)
                }
            }
        } catch (ex: ClientRequestException) {
            val code = ex.response.status.value
            val text = ex.response.bodyAsText()
            Result.failure(BackendException(code, text, ex))
        } catch (ex: Exception) {
            logger.error(ex) { "POST $fullPath failed" }
            Result.failure(ex)
        }
        return result.getOrThrow()
    }

}
