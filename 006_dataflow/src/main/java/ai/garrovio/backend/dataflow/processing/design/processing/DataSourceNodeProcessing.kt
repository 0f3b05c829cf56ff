/*
 * Turns the declared source nodes of a design flow into imported tables and keeps their node
 * states and the graph in step. For a local file source, the file data image can be refreshed from
 * disk and imported through the importer, with any failure turned into an error node state; its
 * metadata is then written back into the graph declaration through a change-set transaction. For
 * refresh requests, each source node's design table is dropped and its state reset, and the nodes
 * on its downstream branches are batched for recalculation. init must be called before
 * fillSourceNodeFields, because that method reads both callbacks that init stores.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datasource.DataImageManager
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.processing.design.errors.Reason
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.db.common.sqlBuilder.sampling.SamplingUtils
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.highlighter.ImportError
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredSourceNode
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.api.sources.RefreshDataSourceState
import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.ErrorNodeStateKind
import ai.garrovio.types.graph.FetchingNodeState
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.FileNotFoundException

import kotlin.io.NoSuchFileException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DataSourceNodeProcessing(
    internal val flowId: FlowId,
    internal val dataImageManager: DataImageManager,
    private val dataImporter: DataImporter,
    private val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val designRunTableManager: DesignRunTableManager,
    private val graphManager: GraphManager,
    internal val connectorProvider: ConnectorProvider,
    private val fileParser: FileParser,
    internal val driveItemManager: DriveItemManager,
) {

    /**
     * Supplies the current graph declaration each time a transaction starts; it is lateinit, so
     * reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var graphDeclarationSupplier: () -> GraphDeclaration

    /**
     * Receives the change set of a non-empty fill transaction so the owner can apply it to its
     * graph.
     */
    private lateinit var updateGraphWithCommitResult: (GraphAndMemoryChangeSet) -> Unit

    /**
     * Must run before fillSourceNodeFields; calling it again replaces both callbacks.
     */
    fun init(
        graphDeclarationSupplier: () -> GraphDeclaration,
        updateGraphWithCommitResult: (GraphAndMemoryChangeSet) -> Unit,
    ) {
        this.graphDeclarationSupplier = graphDeclarationSupplier
        this.updateGraphWithCommitResult = updateGraphWithCommitResult
    }

    /**
     * Runs on the delayed-result dispatcher with a block object built from all the arguments plus
     * this instance, and returns whatever handle that block produces.
     */
    suspend fun handleLocalFileDataSource(node: DeclaredFileSourceNode, nodeState: NodeState, flowSettings: FlowSettings, nodeIsDraft: Boolean, shouldRefreshNode: Boolean, reason: Reason): DataSourceHandle =
        withContext(
            APP_DISPATCHERS_DELAYED_RESULT_TASK,
            DataSourceNodeProcessingHandleLocalFileDataSourceClosure2(node, reason, this, nodeState, shouldRefreshNode, flowSettings, nodeIsDraft),
        )

    /**
     * Mutable result shared by the steps that handle one source: errorNodeState stays null when
     * the import succeeded, and changed marks that the table was rebuilt.
     */
    class DataSourceHandle(
        var errorNodeState: ErrorNodeState? = null,
        var fetchingNodeState: FetchingNodeState? = null,
        var changed: Boolean = false,
    )

    /**
     * The order matters: changed is set first, then the old design table, the node state and the
     * data source table id are dropped before re-importing, so the new import never finds a stale
     * table for the node.
     */
    internal suspend fun DataSourceNodeProcessing.refreshImportSchema(dataSourceHandle: DataSourceHandle, node: DeclaredFileSourceNode, fileDataImage: FileDataImage, nodeState: NodeState, flowSettings: FlowSettings, nodeIsDraft: Boolean) {
        dataSourceHandle.changed = true
        designRunTableManager.deleteTableForNode(flowId, node.nodeReference)
        nodeStatesStorage.resetNodeState(node.nodeReference)
        dataImageManager.removeDataSourceTableId(fileDataImage.id, true)
        // The import runs under NonCancellable so that, once the old table has been deleted,
        // cancelling the caller cannot leave the node without a fresh import.
        val importResult = measureTimedValue {
            return@measureTimedValue withContext(NonCancellable) {
                return@withContext importFileDataImage(node, fileDataImage, nodeState, flowSettings, nodeIsDraft)
            }
        }
        val importDuration = 10.seconds
        // Only slow imports are logged
        val warnOnly = true
        // For example, an import taking 12 seconds exceeds the 10-second limit and logs a warning,
        // while one taking 3 seconds logs nothing.
        if (importResult.duration > importDuration) {
            logger.warn { "Slow import of data node (${flowId.display()}): ${node.id}, ${importResult.duration}" }
        } else if (!warnOnly) {
            logger.debug { "Import of data node (${flowId.display()}): ${node.id}, ${importResult.duration}" }
        }

        // Null means the import succeeded; any error state returned by importFileDataImage reaches
        // the caller through the handle.
        dataSourceHandle.errorNodeState = importResult.value
    }

    /**
     * Returns the image unchanged unless a refresh was requested and the node is a local file.
     * Otherwise the file is re-parsed and, on success, the stored image is replaced; a parse
     * failure passes through as a failed Result without touching storage.
     */
    internal suspend fun updateFileDataImageIfNeeded(needRefreshDatasource: Boolean, node: DeclaredFileSourceNode, fileDataImage: FileDataImage): Result<FileDataImage> {
        if (!needRefreshDatasource || !node.isLocalFile()) return Result.success(fileDataImage)
        logger.info { "Refresh data from data image id=${fileDataImage.id}" }
        val newFileDataImage = fileParser.refreshFile(fileDataImage)
        return newFileDataImage.map { driveItemManager.updateFileDataImage(it) }
    }

    /**
     * Converts import failures into node states instead of throwing: null on success, a Warn state
     * for a missing file, and an ErrorImport state for anything else.
     */
    internal suspend fun importFileDataImage(node: DeclaredFileSourceNode, fileDataImage: FileDataImage, nodeState: NodeState, flowSettings: FlowSettings, nodeIsDraft: Boolean): ErrorNodeState? {
        try {
            logger.info { "Importing data node (${flowId.display()}): ${node.id}" }
            dataImporter.import(fileDataImage, flowSettings, nodeIsDraft, true)
            return null
        } catch (ex: NoSuchFileException) {
            return fileNotFoundException(fileDataImage, ex, nodeState, node)
        } catch (ex: FileNotFoundException) {
            return fileNotFoundException(fileDataImage, ex, nodeState, node)
        } catch (ex: IllegalStateException) {
            logger.warn { "IllegalStateException while data source importing: ${ex.message}" }
            // A null exception message becomes "unknown error" in the displayed text, while the
            // raw, possibly null, message is passed as the detail.
            val errorMessage = ImportError(ex.message ?: "unknown error")
            return nodeState.setError(node.hashId, errorMessage.displayText, ErrorNodeStateKind.ErrorImport, ex.message)
        } catch (ex: Exception) {
            logger.error(ex) { "Error importing data node (${flowId.display()}): ${node.id}" }
            val errorMessage = ImportError(ex.message ?: "unknown error")
            return nodeState.setError(node.hashId, errorMessage.displayText, ErrorNodeStateKind.ErrorImport, ex.message)
        }
    }

    /**
     * Builds a warning naming the file link id and path, logs it and records it on the node with
     * kind Warn, so a missing file is not reported as an import failure.
     */
    private fun fileNotFoundException(fileDataImage: FileDataImage, ex: Exception, nodeState: NodeState, node: DeclaredFileSourceNode): ErrorNodeState {
        val message = "File (id=${fileDataImage.fileLink.id}, path=${fileDataImage.fileLink.filePath}) not found: ${ex.message}"
        logger.warn { message }
        return nodeState.setError(node.hashId, message, ErrorNodeStateKind.Warn)
    }

    /**
     * Writes file image metadata into the node's declaration inside a transaction on the current
     * graph. Returns true only if that produced changes; in that case the graph owner receives the
     * change set and the node is marked fetching with the row estimate.
     */
    internal suspend fun fillSourceNodeFields(
        node: DeclaredFileSourceNode,
        fileDataImage: FileDataImage,
        refreshApplied: Boolean,
    ): Boolean {
        val nodeId = node.id
        val declared = node.declaration
        // Computed up front because setFetching takes the estimate as text.
        val rows = fileDataImage.estimatedRows.toString()

        val userChangeSetNode = graphManager.transactionWithChangeSet(graphDeclarationSupplier()) {
            declared.fillLocalFileDataSource(fileDataImage, this)
            // applyNode is added only when a refresh was applied, so without a refresh the change
            // set may be empty and nothing is committed.
            if (refreshApplied) {
                applyNode(nodeId)
            }
        }

        return if (userChangeSetNode.isNotEmpty()) {
            logger.info { "Fill source node fields: $nodeId" }
            updateGraphWithCommitResult.invoke(GraphAndMemoryChangeSet(userChangeSetNode))
            nodeStatesStorage.setFetching(node.nodeReference, rows)
            true
        } else {
            false
        }
    }

    /**
     * Database sources also invalidate the connector caches and the preview sample cache before
     * dropping the design table, while file sources only drop the table. Any other source kind
     * reports NOT_PROCESSED and is left untouched.
     */
    private suspend fun invalidateSourceNodeTableState(node: DeclaredSourceNode, sourcesToRecalculate: MutableSet<NodeId>): RefreshDataSourceResult {
        val nodeId = node.id
        val refreshSourceTableResult = when (node) {
            is DeclaredDatabaseSourceNode -> {
                val nodeReference = node.nodeReference
                connectorProvider.invalidateExternalCaches()
                SamplingUtils.resetDataPreviewCache(nodeReference)
                designRunTableManager.deleteTableForNode(flowId, nodeReference)
                RefreshDataSourceResult(nodeId.id, RefreshDataSourceState.OK)
            }

            is DeclaredFileSourceNode -> {
                designRunTableManager.deleteTableForNode(flowId, node.nodeReference)
                RefreshDataSourceResult(nodeId.id, RefreshDataSourceState.OK)
            }

            else -> {
                RefreshDataSourceResult(nodeId.id, RefreshDataSourceState.NOT_PROCESSED)
            }
        }
        // Only sources with an OK result are queued for recalculation and have their state reset.
        if (refreshSourceTableResult.refreshDataSourceState == RefreshDataSourceState.OK) {
            sourcesToRecalculate.add(nodeId)
            nodeStatesStorage.resetNodeState(node.nodeReference, true)
        }
        return refreshSourceTableResult
    }

    /**
     * Returns a result for every id that resolves to a source node, skipping unknown ids and
     * non-source nodes silently. It also returns the ids queued for recalculation, in first-seen
     * order because the set is linked.
     */
    suspend fun refreshDataSource(nodeIds: List<NodeId>, compiledGraph: CompiledGraph): Pair<List<RefreshDataSourceResult>, List<NodeId>> {
        val sourcesToRecalculate: MutableSet<NodeId> = linkedSetOf()

        val refreshSourceTableResults = nodeIds.asSequence()
            .mapNotNull { nodeId -> compiledGraph.nodeByIdOrNull(nodeId) }
            .filterIsInstance<DeclaredSourceNode>()
            .mapTo(ArrayList<RefreshDataSourceResult>(nodeIds.size)) {
                invalidateSourceNodeTableState(it, sourcesToRecalculate)
            }
        // When nothing was invalidated, branch tracking is skipped and the second list is empty.
        if (sourcesToRecalculate.isEmpty()) return refreshSourceTableResults to emptyList()

        // The tracking is compiled once and reused for every invalidated source.
        val compiledGraphTracking = compiledGraph.compileGraphTracking()

        sourcesToRecalculate.forEach { sourceNodeId ->
            val nodeReferences = linkedSetOf<DeclaredNodeReference>()
            // Collects the references of all nodes on every branch through the source; a node that
            // sits on several branches is kept once.
            compiledGraphTracking.getBranchesByNodeId(sourceNodeId).forEach { branch ->
                nodeReferences.addAll(branch.nodes.map { node -> node.nodeReference })
            }
            // The source itself is excluded because its state was already reset. For example, if
            // the branches through source A hold A, B, C and A, D, the batch is B, C, D.
            val affectedTableNodeReferences = nodeReferences.filterTo(LinkedHashSet()) { (nodeId) -> nodeId != sourceNodeId }
            nodeStatesStorage.batchNodeStates(affectedTableNodeReferences, true)
        }

        return refreshSourceTableResults to sourcesToRecalculate.toList()
    }

    companion object {
        /**
         * One logger shared by all instances.
         */
        val logger: KLogger = KotlinLogging.logger {}
    }
}
