/*
 * Configures login for the server: cookie sessions plus an OAuth2 provider named "externalAuth",
 * all read from the "auth" config section. It also decides by URI prefix which requests count as
 * secured. setupAuth installs nothing when auth is disabled. isSecuredEndpoint runs inside a
 * request pipeline.
 */
package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.common.config.getValueOrDefault
import ai.garrovio.types.api.auth.UserSession
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.PipelineCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.OAuthServerSettings
import io.ktor.server.auth.oauth
import io.ktor.server.request.uri
import io.ktor.server.sessions.Sessions
import io.ktor.server.sessions.cookie
import io.ktor.util.pipeline.PipelineContext

/**
 * Prefixes that isSecuredEndpoint treats as secured; matching is plain startsWith.
 */
val authPaths = listOf("/api", "/auth", "/app-ws")

fun Application.setupAuth() {
    val config = environment.config.config("auth")
    val enabled = config.propertyOrNull("enabled")?.getString() ?: "true"
    // A missing "enabled" defaults to "true". Only a case-insensitive "true" keeps auth on, so a
    // value like "yes" turns it off.
    if (!enabled.toBoolean()) return
    install(Sessions) {
        // The UserSession is kept in a cookie named user_session.
        cookie<UserSession>("user_session")
    }
    val httpClient = HttpClient(Java) {
        engine {
            this.pipelining = true
            this.protocolVersion = java.net.http.HttpClient.Version.HTTP_2
        }
    }
    val externalAuthUrl = config.getValueOrDefault("authorizationServerUrl")
    val externalAuthClientId = config.getValueOrDefault("clientId")
    val externalAuthClientSecret = config.getValueOrDefault("clientSecret")
    val externalAuthRedirectUri = config.getValueOrDefault("redirectUri")
    install(Authentication) {
        oauth("externalAuth") {
            // Every call gets the same configured redirect URI.
            urlProvider = { externalAuthRedirectUri }
            providerLookup = {
                OAuthServerSettings.OAuth2ServerSettings(
                    "externalAuth",
                    externalAuthUrl + "/oauth2/authorize",
                    externalAuthUrl + "/oauth2/token",
                    requestMethod = HttpMethod.Post,
                    clientId = externalAuthClientId,
                    clientSecret = externalAuthClientSecret,
                    defaultScopes = listOf("offline_access")
                )
            }
            client = httpClient
        }
    }
}

fun PipelineContext<Unit, PipelineCall>.isSecuredEndpoint(logger: KLogger): Boolean {
    val requestUri = context.request.uri
    // "/api" returns before the debug log, so only the other URIs are logged.
    if (requestUri.startsWith("/api")) return true
    logger.debug { "Intercept App Server HTTP Call: $requestUri" }
    for (pathPrefix in authPaths) {
        // Prefix matching means "/authx" or "/apiary" also count as secured.
        if (requestUri.startsWith(pathPrefix)) return true
    }
    return false
}
