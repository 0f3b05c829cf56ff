/*
 * Keeps one record per enrichment provider naming that provider's default API key, persisted by
 * the RepositoryFS base in the enrichmentApiKeyDefaults folder under the data path. Each lookup
 * calls getAll() and then filters or reshapes the result. setDefault reads the provider's current
 * record, then updates, deletes or creates one depending on whether the new key is paid.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDefaultEntity
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class EnrichmentApiKeyDefaultRepositoryFS(dbDataPath: Path,lifetime: Lifetime, serializer: Json
) : RepositoryFS<Int, EnrichmentApiKeyDefaultEntity>(
    lifetime = lifetime, repositoryPath = Path(dbDataPath, folderName),
    serializer = serializer,
    kSerializer = EnrichmentApiKeyDefaultEntity.serializer()
) {
    companion object {
        const val folderName = "enrichmentApiKeyDefaults"
    }

    suspend fun getDefaultOrNull(enrichmentProviderId: EnrichmentProviderId): EnrichmentApiKeyDefaultEntity? {
        // If several records share a provider, the first one returned by getAll wins.
        return getAll().firstOrNull { it.enrichmentProviderId == enrichmentProviderId }
    }

    suspend fun getDefaults(): Map<EnrichmentProviderId, EnrichmentApiKeyId> {
        // With duplicate provider ids, associate keeps the last record seen.
        return getAll().associate { it.enrichmentProviderId to it.enrichmentApiKeyId }
    }

    suspend fun getDefaultsSet(): Set<EnrichmentApiKeyId> {
        return getAll().mapTo(HashSet()) { it.enrichmentApiKeyId }
    }

    // A paid key removes the stored default for its provider instead of being stored itself
    suspend fun setDefault(
        enrichmentProviderId: EnrichmentProviderId,
        enrichmentApiKeyId: EnrichmentApiKeyId
    ) {
        val default = getDefaultOrNull(enrichmentProviderId)
        val isPaid = enrichmentApiKeyId.isPaid()
        // A record already exists, so it is either removed or repointed, and no second one is
        // created.
        if (default != null) {
            if (isPaid) {
                delete(default.id)
                return
            } else {
                // copy keeps the record's id, so save overwrites the existing entry.
                save(default.copy(enrichmentApiKeyId = enrichmentApiKeyId))
                return
            }
        }
        // With no record and a paid key there is nothing to remove.
        if (isPaid) {
            return
        }
        createAndSave{
            EnrichmentApiKeyDefaultEntity(
                id = it,
                enrichmentProviderId = enrichmentProviderId,
                enrichmentApiKeyId = enrichmentApiKeyId
            )
        }
    }

    /**
     * The ids are already Int, so this override returns them unchanged.
     */
    override fun Int.toInteger(): Int = this

}
