/*
 * Registers the authentication endpoints on a Ktor route: configuration lookup, an error page,
 * code-based authorization, session user lookup, refresh, logout and a provider-protected entry
 * point. Authorization trades a code through the AuthenticationService for user info, a
 * UserSession and a principal, stores them on the call, then redirects cloud clients or returns
 * the user info to others. Later user, refresh and logout calls read that stored UserSession back.
 */
package ai.garrovio.backend.api.auth

import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.UserSession
import ai.garrovio.types.api.auth.domain.UserInfoResult
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.server.response.respondNullable
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.sessions.clear
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.set
import kotlinx.coroutines.withContext

private val logger = KotlinLogging.logger {}

fun Route.auth(authConfig: AuthConfig, authenticationService: AuthenticationService) {


    get("/auth/config", AuthRoutingAuthClosure(authConfig, authenticationService))

    get("/auth-error") {
        call.respondText(provider = AuthRoutingAuthClosure2x1())
    }

    get("/auth/authorize") {
        // A missing code or userState parameter ends the handler without a response.
        val code: String = call.parameters["code"] ?: return@get
        val userState: String = call.parameters["userState"] ?: return@get
        logger.info { "Start Authorization with state: $userState" }
        if (code.isEmpty()) {
            logger.error { "No authorization code was provided" }
            return@get
        }
        try {
            // A null result becomes an IllegalStateException, which the generic catch below turns
            // into a redirect to the error page.
            val (userInfoResult, session, principal) = authenticationService.authorize(code)
                ?: throw IllegalStateException("Authorization result was not provided for: $code")
            // The session is set before responding so it goes out with the redirect or body.
            call.sessions.set(session)
            call.authentication.principal(principal)
            if (authConfig.clientType == AppClientType.CLOUD) {
                call.respondRedirect("/")
            } else {
                call.respond(userInfoResult)
            }
        } catch (e: RedirectException) {
            call.respondRedirect(e.redirectTo)
        } catch (e: Exception) {
            logger.error { "Error while user authorization: ${e.message}" }
            call.respondRedirect("/auth-error")
        }
    }

    post(path = "/auth/user") {
        // The session may be null and is handed to the closure unchanged.
        val userSession: UserSession? = call.sessions.get<UserSession>()
        val userInfoResult: UserInfoResult? = withContext(
            APP_DISPATCHERS_SHORT_TERM_TASK,
            AuthRoutingAuthUserInfoResultClosure4x1(authenticationService, userSession)
        )
        call.respondNullable(userInfoResult)
    }

    get(path = "/auth/refresh") {
        val userSession = call.sessions.get<UserSession>()
        val userInfoResult: UserInfoResult? = withContext(
            APP_DISPATCHERS_SHORT_TERM_TASK,
            AuthRoutingAuthUserInfoResultClosure5x1(authenticationService, userSession)
        )
        call.respondNullable(userInfoResult)
    }

    get(path = "/auth/logout") {
        val userSession = call.sessions.get<UserSession>()
        val result = authenticationService.logout(userSession)
        // The session is cleared only after the service's logout call has seen it.
        call.sessions.clear<UserSession>()
        call.respondNullable(result)
    }

    // The /auth route is reachable only through the externalAuth provider.
    authenticate("externalAuth") {
        get("/auth", AuthRoutingAuthClosure7x1())
    }
    get("/*") {
        call.respondRedirect("/")
    }
}
