package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.http.callPutOrThrow
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.reactivecircus.cache4k.Cache

class EnrichmentApiKeyRepositoryClient(
  private val allKeysCache: Cache<Boolean, List<EnrichmentApiKey>>,
  private val defaultKeysCache: Cache<Boolean, Set<EnrichmentApiKeyId>>
) : EnrichmentApiKeyRepository, IdRepositoryClient<EnrichmentApiKeyId>(EnrichmentApiKeyId, "enrichmentapikey") {

  // Sends the changed key to the server, then clears the cached key lists.
  override suspend fun update(
    id: EnrichmentApiKeyId,
    name: String,
    key: String,
    makeItDefault: Boolean
  ): EnrichmentApiKey =
    callPutOrThrow<EnrichmentApiKey>("update", UpdateEnrichmentApiKeyDTO(id, name, key, makeItDefault)).also {
      allKeysCache.invalidateAll()
      defaultKeysCache.invalidateAll()
    }

}
