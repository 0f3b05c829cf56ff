/*
 * Implements TeamsRepository by splitting its operations three ways. Listing, lookup and name
 * search return empty results without touching the client. Membership changes and deletions only
 * log an error and return. All remaining operations (rename, create, the current user's team and
 * name, name availability, invites, permissions) pass their arguments unchanged to the injected
 * TeamsRepositoryClient and return its result. The class holds no state beyond that client and a
 * logger.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo
import io.github.oshai.kotlinlogging.KotlinLogging

class TeamsRepositoryLocal(
	private val teamsRepositoryClient: TeamsRepositoryClient
):
	TeamsRepository{

	private companion object {
		private val logger = KotlinLogging.logger {}
	}

	/**
	 * Always returns an empty list and never consults the client.
	 */
	override suspend fun getAll(): List<UiTeamInfo> {
		return emptyList()
	}
	/**
	 * Returns null for every id, which callers cannot tell apart from an unknown team.
	 */
	override suspend fun getOrNull(id: String): UiTeamInfo? {
		return null
	}
	override suspend fun findTeamByName(teamNameStart: String): List<UiTeamInfo> {
		return emptyList()
	}

	/**
	 * Only logs at error level, so no membership changes and no exception reaches the caller.
	 */
	override suspend fun addUserIntoTeam(userId: String, teamId: String) {
		logger.error { "addUserIntoTeam was called on local" }
	}
	override suspend fun removeUserFromTeam(userId: String, teamId: String) {
		logger.error { "removeUserFromTeam was called on local" }
	}

	/**
	 * Logs and returns; nothing is deleted.
	 */
	override suspend fun deleteAll() {
		logger.error { "deleteAll was called on local" }
	}
	override suspend fun delete(id: String) {
		logger.error { "delete was called on local" }
	}

	/**
	 * The client's result is returned as is, and any exception it throws propagates to the caller.
	 */
	override suspend fun renameTeam(teamId: String, name: String): UiTeamInfo {
		return teamsRepositoryClient.renameTeam(teamId, name)
	}

	override suspend fun createTeam(createTeamRequest: CreateTeamRequest): UiTeamInfo {
		return teamsRepositoryClient.createTeam(createTeamRequest)
	}

	override suspend fun getUserTeam(): UiTeamInfo? {
		return teamsRepositoryClient.getUserTeam()
	}

	override suspend fun getUserTeamName(): String? {
		return teamsRepositoryClient.getUserTeamName()
	}

	override suspend fun isTeamNameAvailable(teamName: String): Boolean {
		return teamsRepositoryClient.isTeamNameAvailable(teamName)
	}

	override suspend fun inviteUsersByEmail(teamInvite: TeamInvite): TeamInviteResponse {
		return teamsRepositoryClient.inviteUsersByEmail(teamInvite)
	}

	override suspend fun removeInviteUsersByEmail(teamInvite: TeamInvite) {
		return teamsRepositoryClient.removeInviteUsersByEmail(teamInvite)
	}

	override suspend fun getUiPermissionsOrNull(id: String): UiPermissions? {
		return teamsRepositoryClient.getUiPermissionsOrNull(id)
	}

	override suspend fun updatePermissions(id: String, permissionsDelta: PermissionsDelta): UiPermissions {
		return teamsRepositoryClient.updatePermissions(id, permissionsDelta)
	}
}
