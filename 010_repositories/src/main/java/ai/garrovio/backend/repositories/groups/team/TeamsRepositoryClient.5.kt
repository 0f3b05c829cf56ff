package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.http.encodeURLParameter

/*
 * findTeamByName requests the teams whose names start with a given text and
 * returns them, or an empty list when the server gives no response.
 */
class TeamsRepositoryClient : IdRepositoryClient(), TeamsRepository {

    override suspend fun findTeamByName(teamNameStart: String): List<UiTeamInfo> {
        val uriPath = "findTeamByName/${teamNameStart.encodeURLParameter()}"
        return callGetList<UiTeamInfo>(uriPath)
    }
}
