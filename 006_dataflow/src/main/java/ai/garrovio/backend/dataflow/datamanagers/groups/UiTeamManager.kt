/*
 * Hands UI-facing team reads and edits straight to TeamsRepository and returns its results
 * unchanged. Unlike InternalTeamManager, getUserTeam, getUserTeamName and createTeam take no user
 * id, so the repository decides which user they act for.
 */
package ai.garrovio.backend.dataflow.datamanagers.groups

import ai.garrovio.backend.repositories.groups.team.TeamsRepository
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo

class UiTeamManager(private val teamsRepository: TeamsRepository) {

    /**
     * The return type is inferred from the repository, so changing the repository's signature
     * changes this method's signature too.
     */
    suspend fun getOrNull(teamId: String) = teamsRepository.getOrNull(teamId)

    suspend fun findTeamByName(teamNameStart: String) =
        teamsRepository.findTeamByName(teamNameStart)

    suspend fun isTeamNameAvailable(teamName: String) = teamsRepository.isTeamNameAvailable(teamName)

    /**
     * Emails and team are carried together in one TeamInvite, and the repository's response is
     * passed back as is.
     */
    suspend fun inviteUsers(teamInvite: TeamInvite): TeamInviteResponse {
        return teamsRepository.inviteUsersByEmail(teamInvite)
    }

    suspend fun removeInviteUsers(teamInvite: TeamInvite) {
        teamsRepository.removeInviteUsersByEmail(teamInvite)
    }

    suspend fun removeUserFromTeam(userId: String, teamId: String) {
        teamsRepository.removeUserFromTeam(userId, teamId)
    }

    /**
     * Returns the team as the repository reports it after the rename.
     */
    suspend fun renameTeam(teamId: String, name: String): UiTeamInfo {
        return teamsRepository.renameTeam(teamId, name)
    }

    /**
     * A null from the repository is passed straight back to the caller.
     */
    suspend fun getUserTeam(): UiTeamInfo? {
        return teamsRepository.getUserTeam()
    }

    suspend fun getUserTeamName(): String? {
        return teamsRepository.getUserTeamName()
    }

    suspend fun createTeam(createTeamRequest: CreateTeamRequest): UiTeamInfo {
        return teamsRepository.createTeam(createTeamRequest)
    }

}
