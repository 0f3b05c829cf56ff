package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey

class EnrichmentApiKeyRepositoryClient : EnrichmentApiKeyRepository, IdRepositoryClient() {

    // GET <apiUri>/getAll; an empty response yields an empty list.
    override suspend fun getAll(): List<EnrichmentApiKey> = callGetList("getAll")

}
