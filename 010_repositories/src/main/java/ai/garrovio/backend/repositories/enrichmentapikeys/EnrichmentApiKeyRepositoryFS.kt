/*
 * Persists enrichment API keys as JSON entities in an enrichmentApiKeys folder under the data
 * path, leaving storage and id allocation to RepositoryFS. Which key is each provider's default is
 * kept in a separate default repository, not in the stored key. create, update and makeDefault
 * write to that repository, delete clears it, and fetchKeys merges it back into the isDefault
 * flag.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class EnrichmentApiKeyRepositoryFS(
  dbDataPath: Path,
  lifetime: Lifetime,
  serializer: Json,
  private val enrichmentApiKeyDefaultRepository: EnrichmentApiKeyDefaultRepositoryFS,
) : RepositoryFS<EnrichmentApiKeyId, EnrichmentApiKey>(
  lifetime,
  Path(dbDataPath, folderName),
  serializer,
  EnrichmentApiKey.serializer(),
), EnrichmentApiKeyRepository {
  private companion object {
    const val folderName = "enrichmentApiKeys"
  }

  /**
   * The callback receives the newly allocated integer id, which replaces any id the input carried.
   */
  override suspend fun createItem(enrichmentApiKey: EnrichmentApiKey): EnrichmentApiKey =
    createAndSave { id -> createEntityToStore(enrichmentApiKey, EnrichmentApiKeyId(id)) }

  /**
   * Maps each input id to its newly assigned id; if input ids repeat, associate keeps only the
   * last pair for that id.
   */
  override suspend fun createItems(items: List<EnrichmentApiKey>): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {
    return items.associate {
      it.id to createAndSave { id -> createEntityToStore(it, EnrichmentApiKeyId(id)) }.id
    }
  }

  override suspend fun create(
    providerId: EnrichmentProviderId,
    name: String,
    key: String,
    makeItDefault: Boolean,
  ): EnrichmentApiKey {
    val item = createAndSave { id -> EnrichmentApiKey(EnrichmentApiKeyId(id), name, key, providerId) }
    if (makeItDefault) {
      enrichmentApiKeyDefaultRepository.setDefault(item.enrichmentProviderId, item.id)

    }
    return item.copy(isDefault = makeItDefault)
  }

  override suspend fun update(id: EnrichmentApiKeyId, name: String, key: String, makeItDefault: Boolean): EnrichmentApiKey {
    // Paid keys are rejected with an IllegalStateException before anything is read or written.
    check(id.isPaid().not()) { "Paid key can't be updated" }

    val item = get(id).copy(name = name, key = key, isDefault = makeItDefault)
    // createEntityToStore drops isDefault, so the flag is never stored; default status is written
    // only through the default repository below.
    val updated = save(createEntityToStore(item))
    if (makeItDefault) {
      enrichmentApiKeyDefaultRepository.setDefault(updated.enrichmentProviderId, updated.id)
    }
    return updated.copy(isDefault = makeItDefault)
  }

  override suspend fun delete(id: EnrichmentApiKeyId) {
    check(id.isPaid().not()) { "Paid key can't be deleted" }

    // The key is read before deletion so its provider id is still available for the default
    // lookup.
    val item = get(id)
    super.delete(id)
    val default = enrichmentApiKeyDefaultRepository.getDefaultOrNull(item.enrichmentProviderId)
    // Only a default record pointing at this key is removed; a provider whose default is another
    // key, or that has none, is left unchanged.
    if (default?.enrichmentApiKeyId != id) return

    enrichmentApiKeyDefaultRepository.delete(default.id)
  }

  public override suspend fun getAll(): List<EnrichmentApiKey> = super.getAll()

  /** The keys, each saying whether it is the default of its provider. */
  override suspend fun fetchKeys(): List<EnrichmentApiKey> {
    val defaults = getDefaultEnrichmentApiKeyIds()
    return getAll().map { it.copy(isDefault = it.id in defaults) }
  }

  override suspend fun makeDefault(enrichmentProviderId: EnrichmentProviderId, enrichmentApiKeyId: EnrichmentApiKeyId) {
    enrichmentApiKeyDefaultRepository.setDefault(enrichmentProviderId, enrichmentApiKeyId)
  }

  override suspend fun getDefaultEnrichmentApiKeyIds(): Set<EnrichmentApiKeyId> {
    return enrichmentApiKeyDefaultRepository.getDefaultsSet()
  }

  /**
   * When id is null the entity keeps its own id, as in update.
   */
  private fun createEntityToStore(enrichmentApiKey: EnrichmentApiKey, id: EnrichmentApiKeyId? = null) =
    EnrichmentApiKey(
      id = id ?: enrichmentApiKey.id,
      name = enrichmentApiKey.name,
      key = enrichmentApiKey.key,
      enrichmentProviderId = enrichmentApiKey.enrichmentProviderId,
    )

  /**
   * Gives RepositoryFS the integer form of the id.
   */
  override fun EnrichmentApiKeyId.toInteger(): Int = this.id
}
