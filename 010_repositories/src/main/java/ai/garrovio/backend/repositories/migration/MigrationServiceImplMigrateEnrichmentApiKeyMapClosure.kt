/*
 * Exposes EnrichmentApiKeyRepository.createItems as a suspend function value, so a migration step
 * can pass it on as a plain mapping function.
 */
package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.types.identifiers.EnrichmentApiKeyId

internal class MigrationServiceImplMigrateEnrichmentApiKeyMapClosure(
    private val repository: EnrichmentApiKeyRepository,
) : suspend (List<EnrichmentApiKey>) -> Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {

    /**
     * Delegates directly, so an empty list also goes to createItems, and its returned id map is
     * passed back unchanged.
     */
    override suspend fun invoke(items: List<EnrichmentApiKey>): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> =
        repository.createItems(items)
}
