package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.minutes

class EnrichmentApiKeyRepositoryClient(client: HttpClient) : IdRepositoryClient<EnrichmentApiKey, EnrichmentApiKeyId>(client, typeOf<EnrichmentApiKey>()), EnrichmentApiKeyRepository {

	private val allKeysCache: Cache<Boolean, List<EnrichmentApiKey>> = Cache.Builder<Boolean, List<EnrichmentApiKey>>()
		.maximumCacheSize(4)
		.expireAfterWrite(5.minutes)
		.build()

	private val defaultKeysCache: Cache<Boolean, Set<EnrichmentApiKeyId>> = Cache.Builder<Boolean, Set<EnrichmentApiKeyId>>()
		.maximumCacheSize(4)
		.expireAfterWrite(5.minutes)
		.build()
	
}
