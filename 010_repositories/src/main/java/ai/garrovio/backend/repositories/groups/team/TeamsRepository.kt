/*
 * Declares team storage over an id-keyed repository of UiTeamInfo: name availability and lookup by
 * a name start, membership changes, renaming, creation from a request, and email invites that can
 * later be removed.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo

interface TeamsRepository : IdRepository<String, UiTeamInfo> {
    suspend fun isTeamNameAvailable(teamName: String): Boolean

    suspend fun findTeamByName(teamNameStart: String): List<UiTeamInfo>

    suspend fun addUserIntoTeam(userId: String, teamId: String)

    suspend fun removeUserFromTeam(userId: String, teamId: String)

    suspend fun renameTeam(teamId: String, name: String): UiTeamInfo

    suspend fun createTeam(createTeamRequest: CreateTeamRequest): UiTeamInfo

    /**
     * No user id is passed, so which user's team is meant is left to the implementation.
     */
    suspend fun getUserTeam(): UiTeamInfo?

    suspend fun getUserTeamName(): String?

    suspend fun inviteUsersByEmail(teamInvite: TeamInvite): TeamInviteResponse

    suspend fun removeInviteUsersByEmail(teamInvite: TeamInvite)
}
