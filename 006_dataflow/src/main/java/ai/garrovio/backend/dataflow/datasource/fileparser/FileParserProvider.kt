/*
 * Implements FileParser by forwarding each call to one of two parsers, chosen by the kind of file
 * link: local links go to fileParserLocal and sync links to fileParserClient. No state is kept, so
 * an image whose fileLink does not change reaches the same parser on every call.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.flow.Flow

class FileParserProvider(
    private val fileParserLocal: FileParserLocal,
    private val fileParserClient: FileParserClient
) : FileParser {
    override suspend fun parseFile(
        fileLink: FileLinkInfo,
        fileFormat: FileFormat?,
        nameWithExtension: Boolean,
        ownerNodeId: NodeId?
    ): Result<FileContentInfo> {
        return fileParser(fileLink).parseFile(fileLink, fileFormat, nameWithExtension)
    }

    override suspend fun refreshFile(fileDataImage: FileDataImage): Result<FileDataImage> {
        return fileParser(fileDataImage.fileLink).refreshFile(fileDataImage)
    }

    override suspend fun typeInference(fileDataImage: FileDataImage): Result<FileDataImage> {
        return fileParser(fileDataImage.fileLink).typeInference(fileDataImage)
    }

    override suspend fun getChunkedFlow(
        fileDataImage: FileDataImage,
        rowsToReadCount: Long,
        maximumBatchSize: Int,
        isDraft: Boolean,
        samplingSeed: Int?
    ): Flow<LoadedRows> {
        // Arguments pass through unchanged, so batching, sampling and draft behaviour come
        // entirely from the chosen parser.
        return fileParser(fileDataImage.fileLink).getChunkedFlow(
            fileDataImage, rowsToReadCount, maximumBatchSize, isDraft, samplingSeed
        )
    }

    /**
     * The when has no else branch, so the compiler requires these two cases to cover every
     * FileLinkInfo subtype. A new link kind will not compile here until it is given a parser.
     */
    private fun fileParser(fileLink: FileLinkInfo): FileParser {
        return when (fileLink) {
            is LocalFileLinkInfo -> fileParserLocal
            is SyncFileLinkInfo -> fileParserClient
        }
    }
}
