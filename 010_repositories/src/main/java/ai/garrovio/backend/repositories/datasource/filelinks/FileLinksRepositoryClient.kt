package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.tools.coroutines.GarrovioFileTimeouts
import ai.garrovio.types.identifiers.FileLinkId
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf
import kotlinx.io.files.Path

// Repository client for file links, with a local cache directory and an in-memory cache.
class FileLinksRepositoryClient(
    dbDataPath: Path,
    client: HttpClient,
) :
    IdRepositoryClient<FileLinkId, FileLinkInfo>(
        client = client,
        type = typeOf<FileLinkInfo>()
    ), FileLinksRepository {
    private val cloudFilesClient = CloudFilesClient()
    private val repositoryPath: Path = Path(dbDataPath, "fileLinks", "cache")

    init {
        createDirectories(repositoryPath)
    }


    private val fileLinksCache =
        Cache.Builder<FileLinkId, FileLinkInfo>()
            .maximumCacheSize(30)
            .expireAfterWrite(GarrovioFileTimeouts.FILE_LINKS_CACHE_TIMEOUT)
            .build()

}
