package ai.garrovio.types.api.auth

import ai.garrovio.types.api.team.TeamEntity
import ai.garrovio.types.api.team.TeamInfo
import kotlinx.serialization.Serializable

/**
 * A group of users, addressed by its [groupId] in permissions; a group that is a team holds its [team].
 * [permissions] list the group's owner and members.
 */
@Serializable
data class GroupInfo(
    val groupId: String,
    val name: String,
    val team: TeamInfo?,
    override val permissions: Permissions,
) : InfoWithPermissions<String> {

    /** A group read from storage: the team's stored [entity] and its [pendingEmails] make its [team]. */
    constructor(
        groupId: String,
        name: String,
        entity: TeamEntity?,
        pendingEmails: Array<String>,
        permissions: Permissions,
    ) : this(
        groupId,
        name,
        entity?.let { e ->
            TeamInfo(e.id, e.name, e.state, e.availableSeats, e.expiration, pendingEmails.toSet(), createdBy = permissions)
        },
        permissions,
    )

    override val id: String get() = groupId

    fun isOwner(principals: Set<String>): Boolean = permissions.owner in principals

    override fun withId(id: Int): GroupInfo = copy(groupId = id.toString())

    companion object {
        /** The group every user belongs to. */
        const val ANYBODY = "Anybody"

        val anybodyGroupIdSet: Set<String> = setOf(ANYBODY)

        val anybody = GroupInfo(ANYBODY, ANYBODY, null, Permissions(owner = "", read = anybodyGroupIdSet, write = emptySet()))
    }
}

/** The [groups] a user belongs to: the principals their requests carry besides their own id. */
@Serializable
data class UserGroupInfo(
    val userId: String,
    val groups: Set<String>,
)
