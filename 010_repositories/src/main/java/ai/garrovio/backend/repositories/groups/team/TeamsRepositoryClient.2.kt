package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.team.UiTeamInfo

class TeamsRepositoryClient : IdRepositoryClient(), TeamsRepository {

    /**
     * Sends a GET request to `getAll` and returns the team list.
     * An empty server response yields an empty list.
     */
    override suspend fun getAll(): List<UiTeamInfo> {
        return try {
            callGetList<UiTeamInfo>("getAll")
        } catch (e: EmptyResponseException) {
            emptyList()
        }
    }
}
