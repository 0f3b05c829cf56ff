package ai.garrovio.types.api.team

import kotlinx.serialization.Serializable

/** A team is suspended until its owner's subscription activates it. */
@Serializable
enum class TeamState { Active, Suspend, Deleted }
