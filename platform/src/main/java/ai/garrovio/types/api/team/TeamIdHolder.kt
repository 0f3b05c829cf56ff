package ai.garrovio.types.api.team

import kotlinx.serialization.Serializable

/** A team and its owner. */
@Serializable
data class TeamIdHolder(val userId: String, val teamId: String)
