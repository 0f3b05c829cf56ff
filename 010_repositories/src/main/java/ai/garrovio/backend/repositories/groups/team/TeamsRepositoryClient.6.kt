package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient

internal class TeamsRepositoryClient : IdRepositoryClient(), TeamsRepository {

    override suspend fun addUserIntoTeam(userId: String, teamId: String) {
        callPostOrThrow<Unit>("addUserIntoTeam/$userId/$teamId", body = null)
    }

}
