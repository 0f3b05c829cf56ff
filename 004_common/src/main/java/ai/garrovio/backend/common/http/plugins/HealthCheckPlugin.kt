/*
 * Installs a Ktor server plugin that answers any request for exactly /health with 200 and a JSON
 * object of status, start time and two build values. The start time and the environment values are
 * captured once, when the plugin is installed, with missing variables defaulting to empty.
 */
package ai.garrovio.backend.common.http.plugins

import ai.garrovio.backend.common.dateTimeParser.Time
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.path
import io.ktor.server.response.respond
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// HealthCheckPlugin makes an endpoint that shows application is running
val HealthCheckPlugin = createApplicationPlugin(name = "HealthCheckPlugin") {
    val startTime = Time.utcNow()
    val cloudVersion = System.getenv("CLOUD_VERSION") ?: ""
    val buildDatetime = System.getenv("BUILD_DATETIME") ?: ""

    // Requests for any other path pass through untouched.
    onCall { call ->
        when(call.request.path()) {
            "/health" -> {
                val state = mapOf(
                    "status" to "ok",
                    "startTime" to startTime.toString(),
                    "cloudVersion" to cloudVersion,
                    "buildDatetime" to buildDatetime,
                )
                call.response.status(HttpStatusCode.OK)
                // The map is encoded to a JSON string first and sent as that string.
                call.respond(Json.encodeToString(state))
            }
        }
    }
}
