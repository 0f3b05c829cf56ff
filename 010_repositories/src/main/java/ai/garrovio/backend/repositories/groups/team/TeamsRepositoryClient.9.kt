package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse

class TeamsRepositoryClient : IdRepositoryClient(), TeamsRepository {

    // Posts the invitation to "<apiUri>/invite"; an empty reply or a failed request is thrown.
    override suspend fun inviteUsersByEmail(
        teamInvite: TeamInvite,
    ): TeamInviteResponse = callPostOrThrow<TeamInviteResponse>("invite", teamInvite)
}
