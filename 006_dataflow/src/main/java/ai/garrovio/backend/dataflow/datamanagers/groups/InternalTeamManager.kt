/*
 * Declares team operations that take explicit user and team ids, including the acting user for
 * membership and invite changes, without providing an implementation.
 */
package ai.garrovio.backend.dataflow.datamanagers.groups

import ai.garrovio.types.api.team.TeamIdHolder
import ai.garrovio.types.api.team.TeamInfo
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo

interface InternalTeamManager {

    suspend fun activateTeamByUserId(userId: String)

    suspend fun deactivateTeamByUserId(userId: String)

    suspend fun setAvailableSeats(userId: String, count: Int)

    suspend fun deleteUserFromTeam(userId: String, teamId: String, actionedByUserId: String)

    /**
     * The Boolean comes from the implementation, so what true or false signals is decided there.
     */
    suspend fun addUserToTeam(userId: String, teamId: String, actionedByUserId: String): Boolean

    /**
     * Callers must inspect the returned Result for failure and not rely on a thrown exception to
     * signal it.
     */
    suspend fun inviteUsersByEmail(
        emails: List<String>, teamId: String, actionedByUserId: String
    ): Result<TeamInviteResponse>

    suspend fun removeInviteUsersByEmail(emails: List<String>, teamId: String, actionedByUserId: String)

    suspend fun onUserCreated(userId: String, email: String)

    suspend fun forceDeleteTeam(teamId: String)

    suspend fun convertToUiTeamInfo(team: TeamInfo): UiTeamInfo

    suspend fun createTeam(userId: String, teamName: String, seats: Int): TeamInfo

    /**
     * Nullable return, so callers must handle the case where no team id is found for the member.
     */
    suspend fun getTeamIdWithOwner(teamMemberUserId: String): TeamIdHolder?
}
