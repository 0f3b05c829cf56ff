// Stands in for the team calls of the sync server, the maker's own server that is not rebuilt here: it
// answers the calls of the backend's TeamsRepositoryClient, at its paths (/api/v1/Repository/UiTeamInfo/...)
// and in its format (CBOR bodies, a team's name as text, an empty body for nothing), on the teams of its
// one caller, the local user, kept in memory.
package ai.garrovio.sentinel.services.sync

import ai.garrovio.cloud.services.auth.LocalUser
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.auth.mergePermissions
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInfo
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.TeamState
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.cbor.cbor
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.util.getOrFail

/** The teams of the stand-in's one caller, the local user, who owns each team it creates. */
class SyncServerTeams {
    private val caller: User = LocalUser.info.toUser()
    private val teams = LinkedHashMap<String, TeamInfo>()

    /** Whether no team but [teamId] is named [name]. */
    @Synchronized
    fun isNameAvailable(name: String, teamId: String? = null): Boolean =
        teams.values.none { it.name == name && it.id != teamId }

    /** A new team named [name], owned by the caller; fails when the name is taken. */
    @Synchronized
    fun create(name: String): TeamInfo {
        check(isNameAvailable(name)) { "The team name $name is taken" }
        return TeamInfo(idGenerator.generateId(), name, TeamState.Suspend, createdBy = Permissions.create(caller.id))
            .also { teams[it.id] = it }
    }

    /** The caller's team: the first one the caller may read. */
    @Synchronized
    fun callerTeam(): TeamInfo? = teams.values.firstOrNull { it.readingAllowed(setOf(caller.id)) }

    @Synchronized
    fun get(teamId: String): TeamInfo? = teams[teamId]

    /** The team [teamId] named [name]; null when there is no such team, fails when another team has the name. */
    @Synchronized
    fun rename(teamId: String, name: String): TeamInfo? {
        check(isNameAvailable(name, teamId)) { "The team name $name is taken" }
        return update(teamId) { it.copy(name = name) }
    }

    /** The team [teamId] once [change] is made to it; null when there is no such team. */
    @Synchronized
    fun update(teamId: String, change: (TeamInfo) -> TeamInfo): TeamInfo? =
        teams[teamId]?.let(change)?.also { teams[teamId] = it }

    fun ui(team: TeamInfo): UiTeamInfo =
        UiTeamInfo(team.id, team.name, team.state, team.availableSeats, team.pendingEmails, uiPermissions(team))

    fun uiPermissions(team: TeamInfo): UiPermissions = with(team.createdBy) {
        UiPermissions(user(owner), (read - owner).map(::user), (write - owner).map(::user))
    }

    /** The caller as the sign-in stand-in knows them; any other principal by its id alone. */
    private fun user(id: String): User = if (id == caller.id) caller else User(id, email = "", name = "")
}

/** Answers the calls of TeamsRepositoryClient on [teams], under the path that client names after its item type. */
fun Application.syncServerTeams(teams: SyncServerTeams = SyncServerTeams()) {
    install(ContentNegotiation) { cbor() }
    routing {
        route("/api/v1/Repository/${UiTeamInfo::class.simpleName}") {
            get("isTeamNameAvailable/{name}") {
                call.respond(teams.isNameAvailable(call.parameters.getOrFail("name")))
            }
            post("createTeam") {
                val name = call.receive<CreateTeamRequest>().name
                call.withTeam({ teams.create(name) }) { call.respond(teams.ui(it)) }
            }
            post("renameTeam/{teamId}/{name}") {
                val teamId = call.parameters.getOrFail("teamId")
                val name = call.parameters.getOrFail("name")
                call.withTeam({ teams.rename(teamId, name) }) { call.respond(teams.ui(it)) }
            }
            get("my") {
                teams.callerTeam()?.let { call.respond(teams.ui(it)) } ?: call.respondText("")
            }
            get("myTeamName") {
                call.respondText(teams.callerTeam()?.name.orEmpty())
            }
            post("invite") {
                val invite = call.receive<TeamInvite>()
                call.withTeam({ teams.update(invite.teamId) { it.copy(pendingEmails = it.pendingEmails + invite.emails) } }) {
                    call.respond(TeamInviteResponse(it.id, teams.ui(it), errors = emptyList()))
                }
            }
            delete("invite") {
                val invite = call.receive<TeamInvite>()
                call.withTeam({ teams.update(invite.teamId) { it.copy(pendingEmails = it.pendingEmails - invite.emails) } }) {
                    call.respondText("")
                }
            }
            get("getUiPermissionsOrNull/{teamId}") {
                teams.get(call.parameters.getOrFail("teamId"))?.let { call.respond(teams.uiPermissions(it)) }
                    ?: call.respondText("")
            }
            post("updatePermissions/{teamId}") {
                val teamId = call.parameters.getOrFail("teamId")
                val delta = call.receive<PermissionsDelta>()
                call.withTeam({ teams.update(teamId) { it.copy(createdBy = it.mergePermissions(delta)) } }) {
                    call.respond(teams.uiPermissions(it))
                }
            }
        }
    }
}

/** Answers with [answer] of the team [team] gives; 404 when there is none, 409 when its name is taken. */
private suspend fun ApplicationCall.withTeam(team: () -> TeamInfo?, answer: suspend (TeamInfo) -> Unit) {
    val found = try {
        team()
    } catch (e: IllegalStateException) {
        return respondText(e.message.orEmpty(), status = HttpStatusCode.Conflict)
    }
    if (found == null) respondText("No such team", status = HttpStatusCode.NotFound) else answer(found)
}

/** Serves the stand-in on the port SYNC_SERVER_PORT names, 8097 when it is not set. */
fun main() {
    val port = System.getenv("SYNC_SERVER_PORT")?.toInt() ?: 8097
    embeddedServer(Netty, port) { syncServerTeams() }.start(wait = true)
}
