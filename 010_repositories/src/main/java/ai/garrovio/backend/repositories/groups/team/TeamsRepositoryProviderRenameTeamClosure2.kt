/*
 * Holds a team ID and a new name, and invoking it on a TeamsRepository renames that team and
 * returns the resulting UiTeamInfo.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.types.api.team.UiTeamInfo

internal class TeamsRepositoryProviderRenameTeamClosure2(
    private val teamId: String,
    private val name: String,
) : suspend (TeamsRepository) -> UiTeamInfo {
    override suspend fun invoke(repository: TeamsRepository): UiTeamInfo {
        return repository.renameTeam(teamId, name)
    }
}
