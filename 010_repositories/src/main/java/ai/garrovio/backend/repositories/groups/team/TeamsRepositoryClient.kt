package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.team.UiTeamInfo
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class TeamsRepositoryClient(client: HttpClient) : IdRepositoryClient<UiTeamInfo>(client, typeOf<UiTeamInfo>()),
                                                  TeamsRepository {
  private val teamNameCache: Cache<Boolean, String> =
    Cache.Builder<Boolean, String>()
      .maximumCacheSize(2)
      .expireAfterWrite(2.toDuration(DurationUnit.MINUTES))
      .build()
}
