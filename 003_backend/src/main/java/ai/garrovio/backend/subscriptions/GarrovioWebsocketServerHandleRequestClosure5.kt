/*
 * Wraps a websocket session as a suspending callback, so each subscription result passed in is
 * serialized and sent to that client in call order.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.sendSerialized

/**
 * Sends each subscription result to the websocket session.
 */
internal class GarrovioWebsocketServerHandleRequestClosure5(
    private val webSocketSession: DefaultWebSocketServerSession
) : suspend (GarrovioSubscriptionResult) -> Unit {

    override suspend fun invoke(result: GarrovioSubscriptionResult) {
        // Needs a content converter configured on the Ktor WebSockets plugin to serialize the
        // result.
        webSocketSession.sendSerialized(result)
    }
}
