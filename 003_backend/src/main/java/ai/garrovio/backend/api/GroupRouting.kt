/*
 * Adds two Ktor GET routes backed by GroupsManager: one returns a single group by id, the other
 * passes the nameStart path segment to findGroupByName and returns its result.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.datamanagers.groups.GroupsManager

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.groups(groupsManager: GroupsManager) {
    get("/api/v1/repository/groups/get/{groupId}") {
        val groupId = call.groupId
        val group = groupsManager.getOrNull(groupId)
        if (group != null) {
            call.respond(group)
        } else {
            // An unknown id gets an empty-string body with no not-found status.
            call.respond("")
        }
    }
    get("/api/v1/repository/groups/find/{nameStart}") {
        call.respond(
            groupsManager.findGroupByName(call.parameter("nameStart"))
        )
    }
}
