package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.ElementFactory
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.ReentryCoroutine
import ai.garrovio.types.identifiers.FlowVersionId
import io.ktor.client.HttpClient
import java.util.LinkedList
import java.util.Queue
import kotlin.reflect.typeOf

// Holds a buffered queue of flow version ids and refills it in the background.
class FlowsRepositoryClient(
    lifetime: Lifetime,
    client: HttpClient,
    override val elementFactory: ElementFactory
) : IdRepositoryClient(client, typeOf<FlowInfo>()), FlowsRepository {

    private val flowVersionIdsQueueSize = 10
    private val minFlowVersionIdsQueueSize = 5

    private val flowVersionIdsQueue: Queue<FlowVersionId> = LinkedList()
    val asyncSender =
        ReentryCoroutine(
            scope = buildAppDefaultCoroutineScope(
                logger = Client.logger,
                namePrefix = "FlowClientAsyncSender",
                dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK
            ),
            ownerLifetime = lifetime,
            namePrefix = "FlowClientAsyncSender",
        )

    private suspend fun fillQueue(count: Int) {
        getFutureFlowVersionIds(count).forEach(flowVersionIdsQueue::add)
    }

    private suspend fun getNextFlowVersionId(): FlowVersionId {
        if (flowVersionIdsQueue.isEmpty()) {
            fillQueue(count = flowVersionIdsQueueSize)
        }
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

}
