package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

/** Reads the files of datasets and file sources: this server's own ([FileParserLocal]) or the sync server's ([FileParserClient]). */
interface FileParser {
    /** Guesses how the file of [fileLink] is read (unless [fileFormat] is given) and what it holds. */
    suspend fun parseFile(
        fileLink: FileLinkInfo,
        fileFormat: FileFormat?,
        nameWithExtension: Boolean = true,
        ownerNodeId: NodeId? = null,
    ): Result<FileContentInfo>

    /** Reads the schema of the image's file again, with the image's format. */
    suspend fun refreshFile(fileDataImage: FileDataImage): Result<FileDataImage>

    /** Guesses the types of the image's fields from the values of its file. */
    suspend fun typeInference(fileDataImage: FileDataImage): Result<FileDataImage>

    /** [rowsToReadCount] rows of the image's file in chunks of at most [maximumBatchSize]; a random sample with a [samplingSeed]. */
    suspend fun getChunkedFlow(
        fileDataImage: FileDataImage,
        rowsToReadCount: Long,
        maximumBatchSize: Int,
        isDraft: Boolean,
        samplingSeed: Int?,
    ): Flow<LoadedRows>

    /**
     * [rowsToRead] rows of the image's file at once, read in chunks of at most [maximumBatchSize]: a random sample
     * (the same for the same [seed]) when [random], else the first rows.
     */
    suspend fun getRows(
        fileDataImage: FileDataImage,
        rowsToRead: Int,
        maximumBatchSize: Int,
        random: Boolean,
        seed: Int?,
    ): LoadedRows =
        getChunkedFlow(fileDataImage, rowsToRead.toLong(), maximumBatchSize, isDraft = false, samplingSeed = seed?.takeIf { random })
            .fold(LoadedRows(emptyList())) { all, chunk -> LoadedRows(all.data + chunk.data, all.errors + chunk.errors) }
}
