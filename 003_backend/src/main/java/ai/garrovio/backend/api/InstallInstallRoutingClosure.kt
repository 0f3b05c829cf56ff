/*
 * Adapts the websocket server to the suspend-function shape a route handler takes, so each session
 * passed in is handled by the one server given at construction.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.subscriptions.GarrovioWebsocketServer
import io.ktor.server.websocket.DefaultWebSocketServerSession

/**
 * Serves one connection of the app's websocket with [garrovioWebsocketServer].
 */
internal class InstallInstallRoutingClosure(
    private val garrovioWebsocketServer: GarrovioWebsocketServer
) : suspend (DefaultWebSocketServerSession) -> Unit {

    /**
     * Returns only after the server's handling of the session returns.
     */
    override suspend fun invoke(session: DefaultWebSocketServerSession) {
        garrovioWebsocketServer.handle(session)
    }
}
