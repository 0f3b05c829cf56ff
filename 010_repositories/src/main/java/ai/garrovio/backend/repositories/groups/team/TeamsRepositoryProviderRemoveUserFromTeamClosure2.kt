/*
 * Captures a user ID and a team ID so that invoking it on a TeamsRepository removes that user from
 * that team.
 */
package ai.garrovio.backend.repositories.groups.team

internal class TeamsRepositoryProviderRemoveUserFromTeamClosure2(
    private val userId: String,
    private val teamId: String,
) : suspend (TeamsRepository) -> Unit {
    override suspend fun invoke(repository: TeamsRepository) {
        repository.removeUserFromTeam(userId, teamId)
    }
}
