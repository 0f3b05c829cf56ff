package ai.garrovio.types.api.team

import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.UiPermissions
import kotlinx.serialization.Serializable

/** A team as the front end shows it, with its members as [permissions]. */
@Serializable
data class UiTeamInfo(
    override val id: String,
    val name: String,
    val state: TeamState,
    val availableSeats: Int,
    val pendingEmails: Set<String>,
    val permissions: UiPermissions,
) : Info<String> {
    override fun withId(id: Int): UiTeamInfo = copy(id = id.toString())
}

/** The outcome of inviting users to the team [teamId]: the team afterwards, and the users who could not be invited. */
@Serializable
data class TeamInviteResponse(
    val teamId: String,
    val team: UiTeamInfo?,
    val errors: List<TeamInviteError>,
)
