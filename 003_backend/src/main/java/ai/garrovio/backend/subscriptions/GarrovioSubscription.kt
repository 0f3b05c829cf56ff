/*
 * Turns a websocket subscription request into a flow of results. The handler's flow for the
 * payload is mapped so each item becomes a data result tagged with this request. On completion the
 * handler's subscription is closed and one complete message is emitted. Errors thrown while the
 * flow is being built become a single connection-error result instead.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.WebsocketServerMessages
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

class GarrovioSubscription(
    internal val request: GarrovioWebsocketRequest,
    private val garrovioSubscriptionHandler: GarrovioSubscriptionHandler
) {
    fun startSubscription(): Flow<GarrovioSubscriptionResult> {

        val subscribeRequest = request.payload
        // Lazy, so the payload is only turned into a string when a log line that uses it is
        // written.
        val subscribeRequestString by lazy { request.payload.toString() }

        // This only catches exceptions thrown while executeSubscription builds the flow. Errors
        // raised later, during collection, reach onCompletion as its cause.
        try {
            return garrovioSubscriptionHandler
                .executeSubscription(subscribeRequest)
                .onSubscription { logger.info { "Subscribe: $subscribeRequestString" } }
                .map {
                    val answer = GarrovioSubscriptionResult(request, WebsocketServerMessages.WS_DATA, it)
                    logger.debug { "Subscription message send: Request ${answer.request?.payload} -> ${answer.messageType}" }
                    answer
                }
                .onCompletion { cause ->
                    if (cause?.message == null) {
                        logger.info { "Websocket complete: $subscribeRequestString" }
                    } else {
                        logger.warn { "Complete subscription($subscribeRequestString): ${cause.message}" }
                    }
                    // The handler is closed before the final WS_COMPLETE result is emitted to the
                    // collector.
                    stop(cause?.message)
                    emit(GarrovioSubscriptionResult(
                            request,
                            WebsocketServerMessages.WS_COMPLETE
                        )
                    )
                }
        } catch (e: ElementNotFoundException) {
            logger.warn(e) { "Requested subscription element wasn't found" }
            return flowOf(GarrovioSubscriptionResult(request, WebsocketServerMessages.WS_CONNECTION_ERROR))
        } catch (exception: Exception) {
            logger.error(exception) { "Error running websocket subscription" }
            return flowOf(GarrovioSubscriptionResult(request, WebsocketServerMessages.WS_CONNECTION_ERROR))
        }
    }


    /**
     * If errorMessage is null, the handler receives a default completion text.
     */
    fun stop(errorMessage: String?) {
        garrovioSubscriptionHandler.closeSubscription(
            request.payload,
            errorMessage ?: "Subscription was completed"
        )
    }

    companion object {
        internal val logger = KotlinLogging.logger { }
    }
}
