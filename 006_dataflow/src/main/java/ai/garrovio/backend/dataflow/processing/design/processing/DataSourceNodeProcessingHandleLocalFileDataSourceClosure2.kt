/*
 * Imports a local-file data source node and returns a DataSourceHandle in which, depending on the
 * outcome, an error state or a fetching state may be set. The file image comes from the node's
 * drive item when one resolves, otherwise from the node. It is re-imported and type-inferred, then
 * the import schema is refreshed if needed and the node fields are filled. Overall time and
 * field-filling time are measured and logged as warnings above ten seconds.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.dataflow.processing.design.errors.ForceProcessSingleNode
import ai.garrovio.backend.dataflow.processing.design.errors.Reason
import ai.garrovio.backend.dataflow.processing.design.errors.RefreshDatasource
import ai.garrovio.backend.dataflow.processing.design.processing.DataSourceNodeProcessing.DataSourceHandle
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.types.graph.ErrorNodeStateKind
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope

/**
 * Handles a local-file data source node: re-imports the file when needed, refreshes the import schema
 * and fills the node fields, logging steps that take longer than the warn threshold.
 */
internal class DataSourceNodeProcessingHandleLocalFileDataSourceClosure2(
    private val node: DeclaredFileSourceNode,
    private val reason: Reason,
    private val processing: DataSourceNodeProcessing,
    private val nodeState: NodeState,
    private val shouldRefreshNode: Boolean,
    private val flowSettings: FlowSettings,
    private val nodeIsDraft: Boolean
) : suspend (CoroutineScope) -> DataSourceHandle {

    override suspend fun invoke(scope: CoroutineScope): DataSourceHandle {
        val dataSourceHandle = DataSourceHandle()
        val logger = DataSourceNodeProcessing.logger
        val warnThreshold = 10.seconds
        val skipDebugLog = true
        val mark = TimeSource.Monotonic.markNow()

        val fileDataImage = node.dataImage

        // An image that is not filled yet gives back the empty handle, with no error or fetching
        // state and no timing log.
        if(!fileDataImage.isFilled) return dataSourceHandle

        DataSourceNodeProcessing.logger.info { "Handle LocalFile DataSource node: ${node.id}" }



        // Takes the drive item's image only when the node has a drive item id and that item's
        // image is a FileDataImage; a missing id or an image of another type falls back to the
        // node's own image.
        val savedFileDataImage =
            node.driveItemId?.let { driveItemId ->
                val driveItem = processing.driveItemManager.get(driveItemId)
                driveItem.dataImage as? FileDataImage
            } ?: fileDataImage

        // The file is re-imported on an explicit datasource refresh or when the saved file format
        // differs from the node's, for example after a delimiter change.
        val isImport = reason is RefreshDatasource

        val fileFormatIsUpdated =
            (savedFileDataImage.fileFormat != fileDataImage.fileFormat)

        // a node processed on its own (its rows asked for at once, as by an export) keeps its own image and fields:
        // filling it with the dataset's image or the inferred types would change it and leave it fetching until a
        // recompilation; the editor's processing and its import fill them
        val processedAlone = reason == ForceProcessSingleNode
        // Because of mapCatching, an exception thrown by type inference also ends up in the
        // failure branch below.
        val updateFileDataImageResult =
            processing.updateFileDataImageIfNeeded(isImport || fileFormatIsUpdated, node, if (processedAlone) fileDataImage else savedFileDataImage)
                .mapCatching { if (processedAlone) it else processing.dataImageManager.typeInferenceIfNeeded(it) }

        if (updateFileDataImageResult.isFailure) {

            // Uses the exception message when there is one, otherwise a generic import error text.
            dataSourceHandle.errorNodeState = nodeState.setError(
                node.hashId,
                updateFileDataImageResult.exceptionOrNull()?.message ?: "Error while file import",
                ErrorNodeStateKind.ErrorImport
            )

        } else {
            val fileDataImageUpdated = updateFileDataImageResult.getOrThrow()

            // The schema is also refreshed when the design-time table check for the node's image
            // id fails, even without a refresh request or a format change.
            val needRefreshSchemaImport =
                shouldRefreshNode || fileFormatIsUpdated || !processing.dataImageManager.dataSourceTableIsOk(
                    processing.connectorProvider.designTimeDB.db.isEmbedded, node.dataImage.id, true
                )

            if (needRefreshSchemaImport) {
                with(processing) { processing.refreshImportSchema(dataSourceHandle, node, fileDataImageUpdated, nodeState, flowSettings, nodeIsDraft) }
            }

            // The returned flag tells whether any node field changed; a draft node is filled with
            // the last argument set to false.
            val (changed, fillDuration) = measureTimedValue {
                processing.fillSourceNodeFields(node, fileDataImageUpdated, !nodeIsDraft)
            }
            if (fillDuration > warnThreshold) {
                logger.warn { "Filling fields of LocalFile DataSource node ${node.id} took $fillDuration" }
            } else if (!skipDebugLog) {
                logger.debug { "Filling fields of LocalFile DataSource node ${node.id} took $fillDuration" }
            }

            // Changed fields put the node into a fetching state carrying the image's estimated row
            // count as text.
            if (changed) {
                dataSourceHandle.fetchingNodeState =
                    nodeState.setFetching(node.hashId, fileDataImageUpdated.estimatedRows.toString())
            }
        }

        // This counts from the mark taken on entry, so import, schema refresh and field filling
        // are all included.
        val duration = mark.elapsedNow()
        if (duration > warnThreshold) {
            logger.warn { "Handle LocalFile DataSource node ${node.id} took $duration" }
        } else if (!skipDebugLog) {
            logger.debug { "Handle LocalFile DataSource node ${node.id} took $duration" }
        }

        return dataSourceHandle
    }
}
