/*
 * Registers the Ktor team endpoints under /api/v1/repository/teams, all backed by one
 * UiTeamManager. Each handler reads path parameters or a JSON request body, passes them to the
 * matching manager call and sends back what the manager returns, so serialization and status codes
 * depend on those return types. The "my" lookups answer NotFound when the manager returns null.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.datamanagers.groups.UiTeamManager
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun Route.teams(
    uiTeamManager: UiTeamManager,
) {
    get("/api/v1/repository/teams/get/{teamId}") {
        val teamId = call.parameter("teamId")
        val teams = uiTeamManager.getOrNull(teamId)
        if (teams != null) {
            call.respond(teams)
        } else {
            // When no team matches the id, the reply is an empty string body instead of the
            // NotFound status the two "my" routes use.
            call.respond("")
        }
    }
    get("/api/v1/repository/teams/my-team-name") {
        val teamName = uiTeamManager.getUserTeamName()
        if (teamName != null) {
            call.respond(teamName)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
    get("/api/v1/repository/teams/my") {
        val team = uiTeamManager.getUserTeam()
        if (team != null) {
            call.respond(team)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
    // Both the team id and the new name come from path segments, so the name is limited to what
    // fits in one URL segment.
    post("/api/v1/repository/teams/rename/{teamId}/{name}") {
        val teamId = call.parameter("teamId")
        val name = call.parameter("name")
        call.respond(uiTeamManager.renameTeam(teamId, name))
    }
    post("/api/v1/repository/teams/create") {
        val name = call.receive<CreateTeamRequest>()
        // The created team is sent back with its type fixed explicitly as UiTeamInfo.
        uiTeamManager.createTeam(name).let {
            call.respond<UiTeamInfo>(it)
        }
    }
    get("/api/v1/repository/teams/find/{nameStart}") {
        val nameStart = call.parameter("nameStart")
        call.respond(uiTeamManager.findTeamByName(nameStart))
    }
    get("/api/v1/repository/teams/name-available/{name}") {
        val name = call.parameter("name")
        call.respond(uiTeamManager.isTeamNameAvailable(name))
    }
    post("/api/v1/repository/teams/invite") {
        val teamInvite = call.receive<TeamInvite>()
        uiTeamManager.inviteUsers(teamInvite).let {
            call.respond<TeamInviteResponse>(it)
        }
    }
    delete("/api/v1/repository/teams/invite") {
        val teamInvite = call.receive<TeamInvite>()
        uiTeamManager.removeInviteUsers(teamInvite)
        // Echoes the received invite back to the caller; whatever removeInviteUsers returns is not
        // used.
        call.respond(teamInvite)
    }
    delete("/api/v1/repository/teams/user-teams/{userId}/{teamId}") {
        val userId = call.parameter("userId")
        val teamId = call.parameter("teamId")
        call.respond(uiTeamManager.removeUserFromTeam(userId, teamId))
    }
}
