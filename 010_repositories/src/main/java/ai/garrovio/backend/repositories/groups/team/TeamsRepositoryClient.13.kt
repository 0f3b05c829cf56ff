package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient
import io.github.reactivecircus.cache4k.Cache

class TeamsRepositoryClient : IdRepositoryClient<String, UiTeamInfo>(), TeamsRepository {

    private val teamNameCache = Cache.Builder<Boolean, String>().build()

    // A failed request is cached as an empty name, which is reported as no team name.
    override suspend fun getUserTeamName(): String? = teamNameCache.get(true) {
        get<String>("myTeamName").getOrNull() ?: ""
    }.takeIf { it.isNotBlank() }

    override fun String.toStr(): String = this
}
