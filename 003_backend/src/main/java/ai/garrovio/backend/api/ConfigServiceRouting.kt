/*
 * Registers POST endpoints on a Ktor route for reading config values. Each endpoint turns the
 * request body into a ConfigRequest, passes it to the matching typed getter on the given
 * ConfigService, and responds with the item that getter returns.
 */
package ai.garrovio.backend.api

import ai.garrovio.sentinel.ConfigService
import ai.garrovio.sentinel.config.ConfigRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * The paths are written as full paths, but a parent route with its own path still prefixes them.
 */
fun Route.configServiceRouting(
    configService: ConfigService,
) {
    // Object values are not served; this endpoint always answers 404.
    post("/api/v1/config/value/object") {
        call.respond(HttpStatusCode.NotFound)
    }
    post("/api/v1/config/value/int") {
        // If the body cannot be read as a ConfigRequest, receive fails before the service is
        // called.
        val request = call.receive<ConfigRequest>()
        val configItem = configService.getConfigInt(request)
        call.respond(configItem)
    }
    post("/api/v1/config/value/string") {
        val request = call.receive<ConfigRequest>()
        val configItem = configService.getConfigString(request)
        call.respond(configItem)
    }
    // Differs from the string endpoint only in which service getter builds the response.
    post("/api/v1/config/value/json-string") {
        val request = call.receive<ConfigRequest>()
        val configItem = configService.getConfigJsonString(request)
        call.respond(configItem)
    }
}
