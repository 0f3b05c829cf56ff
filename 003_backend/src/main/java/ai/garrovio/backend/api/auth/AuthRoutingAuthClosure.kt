/*
 * Acts as a route handler in the form of a suspend function object. It reads any stored OAuth2
 * token on the short-term-task dispatcher. It then copies that token into both the session and the
 * call's authentication principal before sending the auth config. The config is sent whether or
 * not a token was found.
 */
package ai.garrovio.backend.api.auth

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.UserSession

import io.ktor.server.auth.OAuthAccessTokenResponse
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.set

import kotlinx.coroutines.withContext

// Restores a stored token into the session and principal, then answers with the auth config.
internal class AuthRoutingAuthClosure(
    private val authConfig: AuthConfig,
    private val authenticationService: AuthenticationService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val loadedToken =
            withContext(APP_DISPATCHERS_SHORT_TERM_TASK) {
                authenticationService.loadUserFromTokenStore()
            }
        // With no stored token, the session and principal stay untouched and only the config is
        // sent.
        if (loadedToken != null) {
            call.sessions.set(UserSession(loadedToken))
            // A missing expiry becomes 0 seconds, and the token type is always reported as Bearer.
            call.authentication.principal(
                OAuthAccessTokenResponse.OAuth2(
                    accessToken = loadedToken.accessToken,
                    tokenType = "Bearer",
                    expiresIn = loadedToken.expiresInSec ?: 0L,
                    refreshToken = loadedToken.refreshToken,
                )
            )
        }
        call.respond(authConfig)
    }
}
