/*
 * Suspending RoutingContext handler that does nothing and returns at once.
 */
package ai.garrovio.backend.api.auth

import io.ktor.server.routing.RoutingContext

internal class AuthRoutingAuthClosure7x1 : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {}
}
