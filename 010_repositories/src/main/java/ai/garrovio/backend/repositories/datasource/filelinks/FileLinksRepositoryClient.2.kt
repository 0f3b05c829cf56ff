package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.types.identifiers.FileLinkId

public class FileLinksRepositoryClient :
    FileLinksRepository,
    IdRepositoryClient<FileLinkId, FileLinkInfo>() {

    // GET <apiUri>/getAll; an empty response gives an empty list.
    override suspend fun getAll(): List<FileLinkInfo> = callGetList("getAll")

}
