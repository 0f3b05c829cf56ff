/*
 * Implements the team operations of TeamsRepository by handing each call to suspendServiceCall,
 * which the base provider inherits along with the sync server sentinel, the local repository and
 * the remote repository. Every method forwards its arguments unchanged to a same-named call inside
 * that block and returns the block's result, so the class keeps no state of its own.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo

/**
 * All three dependencies go straight to the base class, typed with String as the key type,
 * UiTeamInfo as the value type and TeamsRepository as the repository type.
 */
class TeamsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: TeamsRepositoryLocal,
    remoteRepository: TeamsRepositoryClient,
    ) : AppIdRepositoryRemoteAwareProvider<String, UiTeamInfo, TeamsRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository,
    ), TeamsRepository {
    override suspend fun isTeamNameAvailable(
        teamName: String,
    ): Boolean =
        suspendServiceCall { isTeamNameAvailable(teamName) }

    override suspend fun getUserTeam(): UiTeamInfo? =
        suspendServiceCall { getUserTeam() }

    override suspend fun getUserTeamName(): String? =
        suspendServiceCall { getUserTeamName() }

    override suspend fun findTeamByName(
        teamNameStart: String,
    ): List<UiTeamInfo> =
        suspendServiceCall { findTeamByName(teamNameStart) }

    override suspend fun createTeam(
        createTeamRequest: CreateTeamRequest,
    ): UiTeamInfo =
        suspendServiceCall { createTeam(createTeamRequest) }

    /**
     * With an expression body and no declared return type, this method's type is inferred from
     * suspendServiceCall and must match the TeamsRepository declaration; removeUserFromTeam and
     * removeInviteUsersByEmail work the same way.
     */
    override suspend fun addUserIntoTeam(
        userId: String,
        teamId: String,
    ) =
        suspendServiceCall { addUserIntoTeam(userId, teamId) }

    override suspend fun removeUserFromTeam(
        userId: String,
        teamId: String,
    ) =
        suspendServiceCall { removeUserFromTeam(userId, teamId) }

    override suspend fun renameTeam(
        teamId: String,
        name: String,
    ): UiTeamInfo =
        suspendServiceCall { renameTeam(teamId, name) }

    override suspend fun inviteUsersByEmail(
        teamInvite: TeamInvite,
    ): TeamInviteResponse =
        suspendServiceCall { inviteUsersByEmail(teamInvite) }

    override suspend fun removeInviteUsersByEmail(
        teamInvite: TeamInvite,
    ) =
        suspendServiceCall { removeInviteUsersByEmail(teamInvite) }
}
