package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.ReentryCoroutine
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

// Holds a buffered queue of flow version ids and refills it in the background.
class FlowsRepositoryClient(
    lifetime: Lifetime,
    client: HttpClient,
    override val elementFactory: ElementFactory
) : IdRepositoryClient<FlowVersionId, FlowInfo>(client, typeOf<FlowInfo>()), FlowsRepository {

    /**
     * This is the batch size requested per refill. A refill is triggered when fewer than
     * minFlowVersionIdsQueueSize ids are left.
     */
    private val flowVersionIdsQueueSize = 10
    private val minFlowVersionIdsQueueSize = 5

    /**
     * A concurrent queue is used because callers poll while the background refill in asyncSender
     * adds ids. Its count() walks the whole queue on every call.
     */
    private val flowVersionIdsQueue: Queue<FlowVersionId> = ConcurrentLinkedQueue()
    val asyncSender =
        ReentryCoroutine(
            scope = buildAppDefaultCoroutineScope(
                logger = Client.logger,
                name = "FlowClientAsyncSender",
                dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK
            ),
            ownerLifetime = lifetime,
            namePrefix = "FlowClientAsyncSender",
        )

    private suspend fun fillQueue(count: Int) {
        getFutureFlowVersionIds(count).forEach(flowVersionIdsQueue::add)
    }

    private suspend fun getNextFlowVersionId(): FlowVersionId {
        // If the backend call fails, getFutureFlowVersionIds yields an empty list and the queue
        // stays empty, so poll has nothing to hand out.
        if (flowVersionIdsQueue.isEmpty()) {
            fillQueue(count = flowVersionIdsQueueSize)
        }
        // The id is polled before the size check, so a refill starts once fewer than five ids
        // remain after this one is handed out. From a full batch of ten, the sixth call leaves
        // four and launches a refill of ten more. A background refill and a synchronous fill can
        // both add ids, so the queue may hold more than ten.
        return flowVersionIdsQueue.poll().also {
            // Top the queue up in the background once it runs low
            if (flowVersionIdsQueue.count() < minFlowVersionIdsQueueSize) {
                asyncSender.launch(
                    removableId = "getNextFlowVersionId",
                    debugAction = "flowIdsEmptyQueue"
                ) {
                    fillQueue(count = flowVersionIdsQueueSize)
                }
            }
        }
    }

    override fun FlowVersionId.toStr(): String = id.toString()

    // Any failure is logged and yields an empty list
    private suspend fun getFutureFlowVersionIds(count: Int): List<FlowVersionId> =
        callPut<List<FlowVersionId>>("getFutureFlowVersionIds/$count")
            .getOrElse { error ->
                Client.logger.warn(error) { "Error call getFutureFlowVersionIds" }
                // The empty list leaves the queue unchanged, so the next call on an empty queue
                // tries the fill again.
                emptyList()
            }

    // An empty response from the backend is treated as an empty flow list.
    override suspend fun getAll(): List<FlowInfo> = try {
        callGetList("getAll")
    } catch (_: EmptyResponseException) {
        emptyList()
    }

    // Fetches one flow version by its identifier; an empty response yields null.
    override suspend fun getOrNull(id: FlowVersionId): FlowInfo? {
        return callNullableGetOrThrow("getOrNull/${id.toStr()}")
    }

    // An empty response means the flow has no version yet and yields null.
    override suspend fun getLastFlowVersionOrNull(flowId: FlowId): FlowInfo? {
        return callNullableGetOrThrow<FlowInfo>("getLastVersionOrNull/${flowId.id}")
    }

    // Posts the new flow to "create" and returns its id, throwing if the call fails or the reply is empty.
    override suspend fun create(
        name: String,
        description: String?,
        flowSettings: ExactFlowSettings?,
        nodes: List<Node>,
        draftNodes: Map<NodeId, DraftNode>,
        permissions: Permissions?,
    ): FlowId = callPostOrThrow(
        "create",
        FlowRepositoryEvent(
            name = name,
            description = description,
            flowSettings = flowSettings,
            nodes = nodes,
            draftNodes = draftNodes,
        )
    )

    // Posts the items to "<apiUri>/createItems" and returns the created flows; a failed or empty response is thrown.
    override suspend fun createItems(items: Collection<FlowInfo>): FlowMap =
        callPostOrThrow("createItems", items)

    // copyDataFlow posts the flow id, times the call, logs slow calls and failures,
    // and returns the id from the response or throws.
    override suspend fun copyDataFlow(flowId: FlowId): FlowId {
        val action = "copyDataFlow"
        val method = "POST"
        val uri = "$apiUri/$action"

        return try {
            // Monotonic marks are not affected by wall-clock changes, so the measured duration
            // stays valid.
            val start = TimeSource.Monotonic.markNow()
            val response = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                FlowsRepositoryClientCopyDataFlowInlinedCallPostOrThrowClosure(this, this, action, flowId)
            )
            val duration = start.elapsedNow()
            // Only slow calls are logged; the debug log is switched off.
            val warnOnly = true
            if (duration > 500.milliseconds) {
                logger.warn { "$method $uri took $duration" }
            } else if (!warnOnly) {
                logger.debug { "$method $uri took $duration" }
            }
            // contentLength() is null when the header is absent, so only an explicit zero length
            // skips decoding. A body that decodes to null is reported with the same
            // EmptyResponseException.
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
            // Client errors become a BackendException carrying the HTTP status and response text,
            // and they are not logged. Every other exception is logged as an error and rethrown
            // unchanged by getOrThrow.
            Result.failure(BackendException(cause.response.status.value, cause.response.bodyAsText(), cause))
        } catch (cause: Exception) {
            logger.error(cause) { "$method $uri failed" }
            Result.failure(cause)
        }.getOrThrow()
    }

    override suspend fun getFlowVersionDescriptors(flowId: FlowId): List<FlowVersionDescriptor> =
        callGetOrThrow("getFlowVersionDescriptors/${flowId.id}")

    // An empty response from the backend yields null instead of an error.
    override suspend fun getFlowUiPermissionsOrNull(flowId: FlowId): UiPermissions? =
        callNullableGetOrThrow<UiPermissions>("getFlowUiPermissionsOrNull/${flowId.id}")

    override suspend fun updateFlowPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta
    ): UiPermissions {
        val resourceName = flowId.id
        val method = "POST"
        val path = "updateFlowPermissions/$resourceName"

        val fullUrl = "$apiUri/$path"

        val logger = Client.logger
        val warnThreshold = 500.milliseconds
        // Only slow requests are logged, fast ones are not reported at debug level
        val warnOnly = true

        val result: Result<UiPermissions> = try {
            // Only the withContext call is timed. Decoding the body below is not part of the
            // measured duration.
            val response = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    FlowsRepositoryClientClosure9(this, this, path, permissionsDelta)
                )
            }.let {
                if (it.duration > warnThreshold) {
                    logger.warn(FlowsRepositoryClientClosure10(it.duration, method, fullUrl))
                } else if (!warnOnly) {
                    logger.debug(FlowsRepositoryClientClosure11(it.duration, method, fullUrl))
                }
                it.value
            }
            // This uses the same empty-response rule as copyDataFlow: an explicit zero length or a
            // null decoded body both fail with EmptyResponseException.
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $fullUrl"))
            } else {
                val permissions = response.body<UiPermissions?>()
                if (permissions == null) {
                    Result.failure(EmptyResponseException("No response from $fullUrl"))
                } else {
                    Result.success(permissions)
                }
            }
        } catch (e: ClientRequestException) {
            // A client error is wrapped with its status and body without being logged, and
            // getOrThrow then throws it to the caller.
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            Client.logger.error(e, FlowsRepositoryClientClosure12(method, fullUrl))
            Result.failure(e)
        }
        return result.getOrThrow()
    }

    /**
     * @param async When false, the flow update HTTP call is performed synchronously and any error is thrown. When true
     * and a next version id is available, the call is launched through [asyncSender] and the returned id is the
     * *requested* version (already the next id); a send failure is thrown inside that background coroutine instead
     * of to the caller.
     */
    override suspend fun updateFlow(
        flowId: FlowId,
        name: String,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings?,
        async: Boolean,
    ): FlowVersionId {
        // The version id comes from the local queue before any request and travels inside the
        // event. The id is therefore known without waiting for the backend, which lets the async
        // path return it at once.
        val nextFlowId = getNextFlowVersionId()

        val update = FlowRepositoryEvent(
            name = name,
            description = null,
            flowSettings = flowSettings,
            nodes = graph.allNodes.toList(),
            draftNodes = graph.draftNodes,
            flowVersionId = nextFlowId
        )

        val innerUrl = "updateFlow/${flowId.id}"

        if (async && nextFlowId != null) {
            // The caller gets neither the backend's reply nor its error from this send. Each
            // update is a separate launch on asyncSender.
            asyncSender.launch("SendFlowUpdates", flowId.display()) {
                callPutOrThrow<FlowRepositoryEvent, FlowVersionId>(innerUrl, update)
            }
            return nextFlowId // the version being applied (already the next id)
        }

        // On the synchronous path the backend's returned id is used, and any failure reaches the
        // caller.
        return callPutOrThrow<FlowRepositoryEvent, FlowVersionId>(innerUrl, update)
    }

    // Sends a DELETE request for the flow, times it and logs slow calls.
    // Failures are logged or wrapped into a Result that is not passed back to the caller.
    override suspend fun deleteFlow(flowId: FlowId
    ) {
        val path = "deleteFlow/" + flowId.id
        val body: Any? = null
        val method = "DELETE"
        val apiUri = this.apiUri + "/" + path
        try {
            val logger: KLogger = Client.logger
            val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            // Suppresses the debug log for requests below the threshold
            val quiet = true
            val mark = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                FlowsRepositoryClientClosure(this, this, path, body)
            )
            val duration = mark.elapsedNow()
            if (duration > warnThreshold) {
                logger.warn(FlowsRepositoryClientClosure2(duration, method, apiUri))
            } else if (!quiet) {
                logger.debug(FlowsRepositoryClientClosure3(duration, method, apiUri))
            }
            // The Result built here is the value of the try expression and is dropped. The method
            // returns normally on an empty response, a client error or any other exception.
            if (response.contentLength() == 0L) {
                Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
            } else {
                val result = response.body<Unit?>()
                if (result == null) {
                    Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                } else {
                    Result.success(result)
                }
            }
        } catch (e: ClientRequestException) {
            // Client errors are wrapped without logging, so only the generic catch below writes a
            // log entry for a failed delete.
            val response = e.response
            val status = response.status.value
            Result.failure<Unit>(BackendException(status, response.bodyAsText(), e))
        } catch (e: Exception) {
            Client.logger.error(e, FlowsRepositoryClientClosure4(method, apiUri))
            Result.failure<Unit>(e)
        }
    }

    // Sends a PUT to makeVersionActive. The inherited callPutOrThrow logs how long the request
    // took and turns error responses into a BackendException.
    override suspend fun makeVersionActive(flowVersionId: FlowVersionId): FlowVersionId =
        callPutOrThrow("makeVersionActive/${flowVersionId.id}")

    // Sends a PUT without a body; failures are logged and rethrown as exceptions.
    override suspend fun createFlowFromVersion(flowVersionId: FlowVersionId): FlowId {
        return callPutOrThrow("createFlowFromVersion/${flowVersionId.id}")
    }
}
