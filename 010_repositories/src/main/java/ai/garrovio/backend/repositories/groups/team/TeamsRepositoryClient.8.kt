package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.http.encodeURLParameter

class TeamsRepositoryClient :
    IdRepositoryClient(),
    TeamsRepository {

    // Posts the new name and decodes the answer; an empty response or a failed request is thrown.
    override suspend fun renameTeam(
        teamId: String,
        name: String,
    ): UiTeamInfo =
        callPostOrThrow<UiTeamInfo>("renameTeam/$teamId/${name.encodeURLParameter()}")

}
