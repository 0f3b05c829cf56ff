/*
 * Answers GET requests on the prompts path with every prompt the manager finds, as a list.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.datamanagers.PromptsManager
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.prompts(promptsManager: PromptsManager) {
    get("/api/v1/prompts") {
        // A null result is sent as an empty list, so the body is never null.
        call.respond(promptsManager.findAllPrompts().orEmpty())
    }
}
