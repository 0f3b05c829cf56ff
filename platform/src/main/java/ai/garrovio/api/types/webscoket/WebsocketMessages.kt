package ai.garrovio.api.types.webscoket

import kotlinx.serialization.Serializable

/** What a client asks on the app's websocket: open the connection, start or stop a subscription, send a message, leave. */
@Serializable
enum class WebsocketClientMessages {
    WS_CONNECTION_INIT,
    WS_SUBSCRIBE,
    WS_STOP,
    WS_MESSAGE,
    WS_CONNECTION_TERMINATE,
}

/** What the server answers on the app's websocket. */
@Serializable
enum class WebsocketServerMessages {
    WS_CONNECTION_ACK,
    WS_CONNECTION_ERROR,
    WS_DATA,
    WS_ERROR,
    WS_COMPLETE,
}

/** The answers after which a subscription sends nothing more. */
val terminalMessages: Set<WebsocketServerMessages> = setOf(
    WebsocketServerMessages.WS_CONNECTION_ERROR,
    WebsocketServerMessages.WS_ERROR,
    WebsocketServerMessages.WS_COMPLETE,
)
