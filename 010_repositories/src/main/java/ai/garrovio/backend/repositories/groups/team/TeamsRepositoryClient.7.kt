package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient

class TeamsRepositoryClient : IdRepositoryClient(), TeamsRepository {
    override suspend fun removeUserFromTeam(userId: String, teamId: String) {
        return callDeleteOrThrow<Unit>("removeUserFromTeam/$userId/$teamId")
    }
}
