package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.identifiers.EnrichmentApiKeyId

public class EnrichmentApiKeyRepositoryClient : IdRepositoryClient(), EnrichmentApiKeyRepository {
    // An empty response from the server is reported as null.
    override suspend fun getOrNull(id: EnrichmentApiKeyId): EnrichmentApiKey? =
        callNullableGetOrThrow("getOrNull/${id.toStr()}")
}
