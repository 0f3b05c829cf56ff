/*
 * Turns websocket client requests into server results for subscription traffic. handleSubscribe
 * answers a subscribe request with a flow of results from a GarrovioSubscription, and
 * handleControl answers init, stop and terminate messages with one result each. Stop and terminate
 * close the subscription through the shared GarrovioSubscriptionHandler. Exceptions raised while a
 * request is dispatched become a generic error result. Errors raised while the subscription flow
 * is collected are logged and dropped, except cancellation.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.EmptyRequestPayload
import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.api.types.webscoket.WebsocketServerMessages
import ai.garrovio.api.types.webscoket.terminalMessages

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformWhile

class GarrovioSubscriptionProtocolHandler(private val garrovioSubscriptionHandler: GarrovioSubscriptionHandler) {

    private fun subscribe(
        garrovioSubscriptionRequest: GarrovioWebsocketRequest
    ): Flow<GarrovioSubscriptionResult> {

        val subscriber =
            GarrovioSubscription(garrovioSubscriptionRequest, garrovioSubscriptionHandler)
        // transformWhile emits each result before testing it, so the terminal result still reaches
        // the client and upstream collection stops right after it: if the third result has a type
        // in terminalMessages, exactly three results are delivered.
        return subscriber.startSubscription().transformWhile { result ->
            emit(result)
            // Don't stop the flow when the message is not terminal
            !terminalMessages.contains(result.messageType)
        }.catch { e ->
            when (e) {
                is CancellationException ->
                    // cancellation is not suppressed
                    throw e

                else ->
                    // any other error is logged and suppressed
                    logger.error(e) { "Error processing handleSubscription result flow" }
            }
        }
    }

    /**
     * Only WS_SUBSCRIBE yields a real subscription; any other type gives a one-element flow
     * holding a WS_ERROR result that echoes the request.
     */
    fun handleSubscribe(subscribeRequest: GarrovioWebsocketRequest): Flow<GarrovioSubscriptionResult> {

        logger.debug { "Websocket subscription client message: $subscribeRequest" }

        // here we need to catch exceptions and return a flow containing a single error message
        val flow = try {
            when (subscribeRequest.messageType) {
                WebsocketClientMessages.WS_SUBSCRIBE -> startSubscription(subscribeRequest)

                else -> flowOf(onUnknownOperation(subscribeRequest))
            }
        } catch (exception: Exception) {
            // This catches only failures raised while building the flow, such as in the
            // GarrovioSubscription constructor or startSubscription; failures during later
            // collection go to the catch operator in subscribe.
            flowOf(onException(exception))
        }

        return flow
    }

    /**
     * Each control message produces exactly one result, and a thrown exception turns into
     * basicErrorMessage instead of escaping to the caller.
     */
    fun handleControl(subscribeRequest: GarrovioWebsocketRequest): GarrovioSubscriptionResult {

        logger.debug { "Websocket subscription client message: $subscribeRequest" }

        // here we need to catch exceptions and return a single error message
        val result = try {
            when (subscribeRequest.messageType) {
                WebsocketClientMessages.WS_CONNECTION_INIT -> onInit(subscribeRequest)
                // Stop and terminate both pass the request payload to closeSubscription with a
                // different reason text, and both reply WS_COMPLETE.
                WebsocketClientMessages.WS_STOP -> onStop(subscribeRequest)
                WebsocketClientMessages.WS_CONNECTION_TERMINATE -> onDisconnect(subscribeRequest)

                else -> onUnknownOperation(subscribeRequest)
            }
        } catch (exception: Exception) {
            onException(exception)
        }

        return result
    }

    private fun onInit(garrovioSubscriptionRequest: GarrovioWebsocketRequest): GarrovioSubscriptionResult {

        logger.debug { "Initiate websocket subscription: $garrovioSubscriptionRequest" }

        // The shared acknowledgement instance carries no request, unlike the results that echo the
        // request.
        return acknowledgeMessage
    }

    private fun startSubscription(garrovioSubscriptionRequest: GarrovioWebsocketRequest): Flow<GarrovioSubscriptionResult> {
        logger.debug { "Request websocket subscription: ${garrovioSubscriptionRequest.payload}" }

        // An empty payload is rejected with WS_CONNECTION_ERROR before any GarrovioSubscription is
        // created.
        if (garrovioSubscriptionRequest.payload is EmptyRequestPayload) {
            logger.error { "Websocket subscription payload was empty instead of a payload object" }
            return flowOf(
                GarrovioSubscriptionResult(
                    garrovioSubscriptionRequest,
                    WebsocketServerMessages.WS_CONNECTION_ERROR
                )
            )
        }

        return subscribe(garrovioSubscriptionRequest)
    }

    /**
     * Public entry for callers that could not produce a request object at all, so it returns the
     * request-less generic error.
     */
    fun onEmptyRequest(): GarrovioSubscriptionResult {
        logger.error { "Websocket request was empty" }
        return basicErrorMessage
    }

    private fun onException(exception: Exception): GarrovioSubscriptionResult {
        logger.error(exception) { "Error parsing the subscription message" }
        return basicErrorMessage
    }

    private fun onUnknownOperation(garrovioSubscriptionRequest: GarrovioWebsocketRequest): GarrovioSubscriptionResult {
        logger.error { "Unknown subscription request $garrovioSubscriptionRequest" }

        return GarrovioSubscriptionResult(
            garrovioSubscriptionRequest,
            WebsocketServerMessages.WS_ERROR,
        )
    }

    private fun onStop(garrovioSubscriptionRequest: GarrovioWebsocketRequest): GarrovioSubscriptionResult {
        logger.debug { "Stop websocket subscription: ${garrovioSubscriptionRequest.payload}" }

        // If closeSubscription throws, handleControl converts the exception into basicErrorMessage
        // and no WS_COMPLETE is sent.
        garrovioSubscriptionHandler.closeSubscription(
            garrovioSubscriptionRequest.payload,
            "Stop requested"
        )

        return GarrovioSubscriptionResult(
            garrovioSubscriptionRequest,
            WebsocketServerMessages.WS_COMPLETE,
        )
    }

    private fun onDisconnect(
        subscribeRequest: GarrovioWebsocketRequest
    ): GarrovioSubscriptionResult {
        logger.debug { "Client disconnected" }

        garrovioSubscriptionHandler.closeSubscription(subscribeRequest.payload, "Disconnected")

        // a complete message tells the client that the subscription is done
        return GarrovioSubscriptionResult(
            subscribeRequest,
            WebsocketServerMessages.WS_COMPLETE,
        )
    }

    /**
     * Only logs; it closes no subscriptions, so open ones must be ended through stop or terminate
     * messages.
     */
    fun close() {
        logger.debug { "Websocket subscription protocol handler closed" }
    }

    private companion object {
        val logger: KLogger = KotlinLogging.logger {}

        /**
         * Both constants set only messageType and are reused for every reply, so their other
         * fields keep the constructor defaults.
         */
        private val basicErrorMessage = GarrovioSubscriptionResult(
            messageType = WebsocketServerMessages.WS_ERROR,
        )

        private val acknowledgeMessage = GarrovioSubscriptionResult(
            messageType = WebsocketServerMessages.WS_CONNECTION_ACK,
        )
    }
}
