package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.team.UiTeamInfo

class TeamsRepositoryClient : IdRepositoryClient(), TeamsRepository {

	// Fetches the current user's team; yields null when the response is empty or cannot be deserialized.
	override suspend fun getUserTeam(): UiTeamInfo? = callNullableGetOrThrow<UiTeamInfo>("my")
}
