/*
 * Wraps a team invite in a suspending function object that, given a TeamsRepository, removes that
 * invite's users by email.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.types.api.team.TeamInvite

internal class TeamsRepositoryProviderRemoveInviteUsersByEmailClosure2(
    private val teamInvite: TeamInvite,
) : suspend (TeamsRepository) -> Unit {
    override suspend fun invoke(repository: TeamsRepository) {
        repository.removeInviteUsersByEmail(teamInvite)
    }
}
