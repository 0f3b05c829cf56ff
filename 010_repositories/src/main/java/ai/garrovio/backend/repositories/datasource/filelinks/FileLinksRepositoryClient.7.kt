package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.dataSources.s3.S3PresignedRequest
import ai.garrovio.types.identifiers.FileLinkId

class FileLinksRepositoryClient : IdRepositoryClient<FileLinkId, FileLinkInfo>(), FileLinksRepository {

    // Fetches the presigned S3 request for writing the given file link; throws if the call fails
    // or the response is empty.
    private suspend fun getWriteS3FileLink(fileLinkId: FileLinkId): S3PresignedRequest =
        callGetOrThrow("getWriteS3FileLink", fileLinkId)
}
