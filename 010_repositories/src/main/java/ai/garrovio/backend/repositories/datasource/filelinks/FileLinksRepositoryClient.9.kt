package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.types.identifiers.FileLinkId
import io.github.reactivecircus.cache4k.Cache

public class FileLinksRepositoryClient : IdRepositoryClient<FileLinkId, FileLinkInfo>(), FileLinksRepository {

  private val fileLinksCache: Cache<FileLinkId, FileLinkInfo> = Cache.Builder<FileLinkId, FileLinkInfo>().build()

  // Reads a file link from the cache, or else fetches it from the server and caches it;
  // an empty server response yields null.
  override suspend fun getOrNull(id: FileLinkId): FileLinkInfo? {
    fileLinksCache.get(id)?.let { return it }
    return callNullableGetOrThrow<FileLinkInfo>("getOrNull/" + id.toStr())?.also { fileLinksCache.put(id, it) }
  }

}
