package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.repositories.IdRepositoryClient
import io.ktor.http.encodeURLParameter

public class TeamsRepositoryClient(http: Client) : IdRepositoryClient("teams", http), TeamsRepository {

    // GET request on this client; failures surface as BackendException or EmptyResponseException.
    override suspend fun isTeamNameAvailable(teamName: String): Boolean {
        return callGetOrThrow<Boolean>("isTeamNameAvailable/${teamName.encodeURLParameter()}")
    }
}
