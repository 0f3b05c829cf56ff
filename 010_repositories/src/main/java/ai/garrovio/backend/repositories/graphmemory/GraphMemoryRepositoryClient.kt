package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

// Hands the HTTP client and the graph memory type over to the base repository client.
class GraphMemoryRepositoryClient(client: HttpClient) : IdRepositoryClient<GraphMemoryId, GraphMemory>(client, typeOf<GraphMemory>()), GraphMemoryRepository {

    override fun GraphMemoryId.toStr() = id.toString()

    // Loads every graph memory from the backend. The request is timed and logged, a 4xx reply
    // becomes a BackendException, and an empty reply gives an empty list.
    override suspend fun getAll(): List<GraphMemory> = callGetList("getAll")

    // Yields null when the server answers with no content.
    override suspend fun getOrNull(id: GraphMemoryId): GraphMemory? =
        callNullableGetOrThrow<GraphMemory>("getOrNull/${id.toStr()}")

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
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    GraphMemoryRepositoryClientCreateInlinedCallPostOrThrowClosure(this, this, path, body)
                )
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

    /**
     * Sends the dictionaries of a flow to the server and returns the id of the
     * stored graph memory.
     */
    override suspend fun update(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions?,
    ): GraphMemoryId = callPutOrThrow<DictionariesRepositoryEvent, GraphMemoryId>(
        path = "update",
        body = DictionariesRepositoryEvent(
            flowId = flowId,
            dictionaries = dictionaries,
            permissions = permissions,
        ),
    )

    override suspend fun updateDictionary(
        flowId: FlowId,
        dictionary: NodeDictionary,
        permissions: Permissions?,
    ): GraphMemory {
        val dictionariesRepositoryEvent =
            DictionariesRepositoryEvent(
                flowId,
                listOf(dictionary),
                permissions,
            )
        // Sends the update as a PUT; an empty body or a failed request is rethrown as an exception
        return callPutOrThrow("updateOneDictionary", dictionariesRepositoryEvent)
    }

    // An empty response from the server yields null instead of an error.
    override suspend fun getByFlowOrNull(
        flowId: FlowId,
    ): GraphMemory? {
        return callNullableGetOrThrow<GraphMemory>("getByFlowOrNull/${flowId.id}")
    }

    override suspend fun getByFlowOrCreate(
        flowId: FlowId,
        permissions: Permissions?,
    ): GraphMemory {
        return callPostOrThrow("getByFlowOrCreate", DictionariesRepositoryEvent(flowId, emptyList(), permissions))
    }
}
