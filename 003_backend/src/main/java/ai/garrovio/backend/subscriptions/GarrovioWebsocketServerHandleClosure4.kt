package ai.garrovio.backend.subscriptions

import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.decrementAndFetch

import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs when the websocket flow completes: logs the remaining connection count and closes the subscription handler.
 */
internal class GarrovioWebsocketServerHandleClosure4(
    private val subscriptionHandler: GarrovioSubscriptionProtocolHandler
) : suspend (FlowCollector<Unit>, Throwable?) -> Unit {

    @OptIn(ExperimentalAtomicApi::class)
    override suspend fun invoke(collector: FlowCollector<Unit>, cause: Throwable?) {
        GarrovioWebsocketServer.logger.info {
            "Websocket server connection was closed: " +
                    "activeConnections = ${GarrovioWebsocketServer.counter.decrementAndFetch()}"
        }
        subscriptionHandler.close()
    }
}
