package ai.garrovio.types.api.team

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import kotlinx.serialization.Serializable

/**
 * A team: a group of users sharing their owner's subscription, with [availableSeats] for members
 * and the emails of those invited but not signed up yet. [createdBy] holds its owner and members.
 */
@Serializable
data class TeamInfo(
    override val id: String,
    val name: String,
    val state: TeamState,
    val availableSeats: Int = 1,
    /** When the owner's subscription, and so the members' access, ends (epoch milliseconds). */
    val expiration: Long = 0,
    val pendingEmails: Set<String> = emptySet(),
    val createdBy: Permissions,
) : InfoWithPermissions<String> {
    override val permissions: Permissions get() = createdBy

    /** The users of the team, its owner included. */
    val allMembersId: Set<String> get() = createdBy.read + createdBy.owner

    val countMembers: Int get() = allMembersId.size

    /** What is stored of the team; its members and pending emails are kept apart. */
    val entity: TeamEntity get() = TeamEntity(id, name, state, availableSeats, expiration)

    fun isOwner(principals: Set<String>): Boolean = createdBy.owner in principals

    override fun withId(id: Int): TeamInfo = copy(id = id.toString())
}

/** The stored part of a [TeamInfo]. */
@Serializable
data class TeamEntity(
    val id: String,
    val name: String,
    val state: TeamState,
    val availableSeats: Int = 1,
    val expiration: Long = 0,
)
