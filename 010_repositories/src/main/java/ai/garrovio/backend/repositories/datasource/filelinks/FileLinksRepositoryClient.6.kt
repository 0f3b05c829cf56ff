package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.dataSources.s3.S3PresignedRequest
import ai.garrovio.types.identifiers.FileLinkId

class FileLinksRepositoryClient public constructor() : IdRepositoryClient<FileLinkId, FileLinkInfo>(),
    FileLinksRepository {

    /**
     * Returns a presigned S3 request to read the file.
     */
    // Timed GET call; a client error, an empty response or any other failure is thrown.
    private suspend fun getReadS3FileLink(fileLinkId: FileLinkId): S3PresignedRequest =
        callGetOrThrow("getReadS3FileLink", fileLinkId)
}
