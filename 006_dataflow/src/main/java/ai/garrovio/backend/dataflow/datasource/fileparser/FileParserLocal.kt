/*
 * Streams file contents as row batches and hands parsing, refreshing and type inference straight
 * to the shared file content registry. Row reading runs in a coroutine launched inside a channel
 * flow, and the job reference is kept so the completion handler can stop reading that is still
 * running.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.types.identifiers.NodeId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

/**
 * Обрабатывает файлы
 */
class FileParserLocal(
    private val fileContentRegistry: FileContentRegistry,
) : FileParser {
    /**
     * Анализ переданного файла
     */
    override suspend fun parseFile(
        fileLink: FileLinkInfo,
        fileFormat: FileFormat?,
        nameWithExtension: Boolean,
        ownerNodeId: NodeId?,
    ): Result<FileContentInfo> = fileContentRegistry.parseFile(
        fileLink = fileLink,
        fileFormat = fileFormat,
        nameWithExtension = nameWithExtension,
    )

    /**
     * Проверить, что данные нужно обновыть.
     * Обновить в случае нужсды
     */
    override suspend fun refreshFile(
        fileDataImage: FileDataImage,
    ): Result<FileDataImage> = fileContentRegistry.refreshFile(fileDataImage) {
        // The callback wraps the image it receives in a success result unchanged.
        Result.success(it)
    }

    /**
     * Пересчитать типы данных в files
     */
    override suspend fun typeInference(
        fileDataImage: FileDataImage,
    ): Result<FileDataImage> = fileContentRegistry.typeInference(fileDataImage) {
        Result.success(it)
    }

    override suspend fun getChunkedFlow(
        fileDataImage: FileDataImage,
        rowsToReadCount: Long,
        maximumBatchSize: Int,
        isDraft: Boolean,
        samplingSeed: Int?,
    ): Flow<LoadedRows> {
        // The importer is built when this method is called, not when the flow is collected.
        val importer = fileContentRegistry.createImporter(fileDataImage, isDraft)
        val totalRowsCount = fileDataImage.schema.rowsCount

        // Shared between the producer block and the completion handler.
        var requestJob: Job? = null
        return channelFlow {
            // The scope uses the producer's own context, so the launched job is its child and the
            // channel stays open until reading ends.
            requestJob = CoroutineScope(currentCoroutineContext()).launch {
                // Send suspends while the channel buffer is full, so reading is paced by the
                // collector.
                importer.chunked(totalRowsCount, rowsToReadCount, maximumBatchSize, samplingSeed) { _, loadedRows ->
                    send(loadedRows)
                }
                // Cleared after a normal finish so the completion handler has nothing to cancel.
                requestJob = null
            }
        }.onCompletion {
            // the reading job is cancelled if it is still running when the flow ends
            val job = requestJob
            // The completion handler runs on normal end, on error and on collector cancellation.
            if (job != null && job.isActive) {
                job.cancel(CancellationException("FileParserLocal.getChunkedFlow job is finished"))
            }
        }
    }
}
