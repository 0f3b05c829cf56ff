/*
 * Serves one websocket client per call to handle by reading its incoming frames as a flow,
 * decoding each as a CBOR GarrovioWebsocketRequest and routing it by message type. WS_MESSAGE
 * payloads run in a background scope with no reply, WS_SUBSCRIBE starts a stream of results sent
 * back to the client, and every other type gets one direct reply. One
 * GarrovioSubscriptionProtocolHandler is made per connection, used for every frame, and handed to
 * the completion step once the incoming flow ends. The serializer and both executor scopes are
 * lazy and shared by all connections of one server instance.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.coroutines.launchInWithLogException
import ai.garrovio.tools.coroutines.logExceptions
import ai.garrovio.tools.coroutines.mapWithTryCatch
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.serialization.deserialize
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.sendSerialized
import io.ktor.websocket.Frame
import io.ktor.websocket.readReason
import kotlin.concurrent.atomics.AtomicInt
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.incrementAndFetch
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor

class GarrovioWebsocketServer(
    private val garrovioSubscriptionHandler: GarrovioSubscriptionHandler,
    private val garrovioMessageHandler: GarrovioMessageHandler,
    private val serializer: Cbor,
) {
    /**
     * Wraps the injected Cbor so frames are decoded as CBOR and sendSerialized replies use this
     * converter's format.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val wsSerializer by lazy {
        KotlinxWebsocketSerializationConverter(
            serializer
        )
    }

    /**
     * WS_MESSAGE work is launched here so a slow executeMessage does not hold up reading the
     * connection's next frame.
     */
    private val messageExecutorScope by lazy {
        buildAppDefaultCoroutineScope("GarrovioWSMessageExecutorScope", logger, dispatcher = wsExecutor)
    }

    internal companion object {
        val logger = KotlinLogging.logger { }
        /**
         * Shared by every instance; handle increments it once per new connection, and the value
         * only appears in the log line.
         */
        @OptIn(ExperimentalAtomicApi::class)
        var counter = AtomicInt(0)
    }


    @OptIn(ExperimentalAtomicApi::class)
    suspend fun handle(webSocketSession: DefaultWebSocketServerSession) {
        logger.info { "Start websocket connection: activeConnections = ${counter.incrementAndFetch()}" }

        // Created per connection, so subscription state kept by the protocol handler is not shared
        // between clients.
        val subscriptionHandler = GarrovioSubscriptionProtocolHandler(garrovioSubscriptionHandler)

        // Frames are handled one at a time in arrival order; exceptions thrown by handleFrame go
        // to the logger passed to mapWithTryCatch.
        val incomingFlow = webSocketSession.incoming.consumeAsFlow().mapWithTryCatch(logger) {
            handleFrame(webSocketSession, it, subscriptionHandler)
        }.logExceptions(logger, "websocketIncomingFlow")


        // collect suspends until the incoming channel closes; onCompletion then runs with this
        // connection's handler whether the flow ended normally or with an error.
        incomingFlow.onCompletion(
            GarrovioWebsocketServerHandleClosure4(subscriptionHandler)
        ).collect()
    }

    private val subscriptionExecutorScope by lazy {
        buildAppDefaultCoroutineScope("GarrovioWSSubscriptionScope", logger, dispatcher = wsExecutor)
    }

    private suspend fun handleFrame(
        webSocketSession: DefaultWebSocketServerSession,
        frame: Frame,
        subscriptionHandler: GarrovioSubscriptionProtocolHandler
    ) {
        // A Close frame is only logged; failure to read its reason is caught so it cannot end the
        // flow.
        if (frame is Frame.Close) {
            try {
                val closeReason = frame.readReason()
                logger.error { "WebSocket is closed: $closeReason" }
            } catch (e: Exception) {
                logger.error { "Read close reason error:${e.message}" }
            }
            return
        }

        // A frame that fails to decode becomes null, so the client gets the empty-request reply
        // instead of the connection failing.
        val subscribeRequest = try {
            wsSerializer.deserialize<GarrovioWebsocketRequest>(frame)
        } catch (e: Exception) {
            logger.error(e) { "Receive exception: ${e.message}" }
            null
        }

        handleRequest(subscribeRequest, subscriptionHandler, webSocketSession)
    }

    private suspend fun handleRequest(
        subscribeRequest: GarrovioWebsocketRequest?,
        subscriptionHandler: GarrovioSubscriptionProtocolHandler,
        webSocketSession: DefaultWebSocketServerSession
    ) {
        if (subscribeRequest == null) {
            logger.error { "Received null websocket message" }
            webSocketSession.sendSerialized(subscriptionHandler.onEmptyRequest())
            return
        }

        if (subscribeRequest.messageType == WebsocketClientMessages.WS_MESSAGE) {
            messageExecutorScope.launch {
                garrovioMessageHandler.executeMessage(subscribeRequest.payload)
            }
        } else if (subscribeRequest.messageType != WebsocketClientMessages.WS_SUBSCRIBE) {
            val result = subscriptionHandler.handleControl(subscribeRequest)
            webSocketSession.sendSerialized(result)
            return
        } else {
            // The subscription flow is launched in its own scope, so handle keeps reading frames
            // while results stream out; each send error is logged and skipped.
            subscriptionHandler
                .handleSubscribe(subscribeRequest)
                .onEachWithTryCatch(logger, { "Send exception: ${it.message}" },
                    GarrovioWebsocketServerHandleRequestClosure5(webSocketSession)
                )
                .launchInWithLogException(
                    subscriptionExecutorScope,
                    logger,
                    "GarrovioWSSubscriptionScope"
                )
        }
    }


}
