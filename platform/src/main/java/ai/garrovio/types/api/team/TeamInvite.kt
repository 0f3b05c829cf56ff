package ai.garrovio.types.api.team

import kotlinx.serialization.Serializable

/** Asks to invite (or withdraw the invitation of) users by their [emails] to a team. */
@Serializable
data class TeamInvite(val teamId: String, val emails: List<String>)

@Serializable
enum class TeamInviteErrorReason { HAS_PAID_PLAN }

/** Why the user of [email] could not be invited. */
@Serializable
data class TeamInviteError(val email: String, val reason: TeamInviteErrorReason)
