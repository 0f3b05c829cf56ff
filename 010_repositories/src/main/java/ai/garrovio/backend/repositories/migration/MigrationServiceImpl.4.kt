package ai.garrovio.backend.repositories.migration

import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS
import ai.garrovio.backend.repositories.datasource.filelinks.getAsSyncFileLinkInfo
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyDefaultRepositoryFS
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryFS
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDefaultEntity
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.FileLinkId
import java.io.FileNotFoundException

class MigrationServiceImpl() : MigrationService {

    private val enrichmentApiKeyRepositoryFS: EnrichmentApiKeyRepositoryFS = DataManager.values.enrichmentApiKeys.fs
    private val enrichmentApiKeyRepositoryClient: EnrichmentApiKeyRepository = DataManager.values.enrichmentApiKeys.client
    private val enrichmentApiKeyDefaultRepository: EnrichmentApiKeyDefaultRepositoryFS = DataManager.values.enrichmentApiKeysDefault
    private val fileLinksRepositoryFS: FileLinksRepositoryFS = DataManager.values.fileLinks.fs
    private val fileLinksRepositoryClient: FileLinksRepository = DataManager.values.fileLinks.client

    private val bigGroupSize = 100
    private val smallGroupSize = 10

    companion object

    internal suspend fun migrateEnrichmentApiKey(
        start: Int,
        end: Int,
        updateProgress: suspend (Int) -> Unit
    ): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {
        val mapKeys = migrate(
            start = start,
            end = end,
            firstIdRepository = enrichmentApiKeyRepositoryFS,
            groupSize = bigGroupSize,
            updateProgress = updateProgress,
            remoteCreator = MigrationServiceImplMigrateEnrichmentApiKeyMapClosure(enrichmentApiKeyRepositoryClient),
        )
        // Now also update defaults
        enrichmentApiKeyDefaultRepository.getDefaults().forEach { (_, apiKeyId) ->
            val apiKeyFile = enrichmentApiKeyRepositoryFS.get(apiKeyId)
            val newId = mapKeys[apiKeyFile.id]
                ?: throw IllegalArgumentException("Api key '$apiKeyFile' not found in migrated map")
            val mapped = apiKeyFile.copy(id = newId)
            enrichmentApiKeyRepositoryClient.update(
                id = mapped.id,
                name = mapped.name,
                key = mapped.key,
                overwrite = true,
            )
            log("${EnrichmentApiKeyDefaultEntity::class.java.simpleName}: ${mapped.id.id}")
        }
        return mapKeys
    }

    internal suspend fun migrateFileLinks(
        start: Int,
        end: Int,
        updateProgress: suspend (Int) -> Unit
    ): Map<FileLinkId, FileLinkId> {
        return migrate(
            start = start,
            end = end,
            firstIdRepository = fileLinksRepositoryFS,
            groupSize = smallGroupSize,
            updateProgress = updateProgress,
            remoteCreator = { fileLinks ->
                val mapFileLinks: Map<FileLinkId, FileLinkInfo> =
                    fileLinks.associateBy { it.id }
                val mapRemoteIds = fileLinksRepositoryClient.createItems(
                    fileLinks.map { it.getAsSyncFileLinkInfo() },
                )
                mapRemoteIds.forEach { (localId: FileLinkId, remoteId: FileLinkId) ->
                    val localFile = mapFileLinks[localId] as? LocalFileLinkInfo ?: return@forEach
                    val localFileWithNewId: LocalFileLinkInfo = localFile.withId(newId = remoteId.id)
                        ?: return@forEach
                    // A missing local file is reported as a failed upload instead of aborting the batch
                    val uploadResult = try {
                        fileLinksRepositoryClient.uploadFile(localFileWithNewId)
                    } catch (e: FileNotFoundException) {
                        Result.failure(e)
                    }
                    uploadResult
                        .onFailure { throwable -> logError(LocalFileLinkInfo::class, localId, throwable) }
                }

                mapRemoteIds
            }
        )
    }
}
