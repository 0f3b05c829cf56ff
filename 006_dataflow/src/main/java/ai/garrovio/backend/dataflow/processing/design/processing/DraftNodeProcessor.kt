/*
 * Computes design-time node states for one flow and stores them in the node state storage.
 * processNodes launches a closure on a ReentryCoroutine. For each node, processWithRetry brackets
 * the work with startProcessing and finishProcessing. processNodeState either reuses a cached Ok
 * state or calls processNode, which handles file sources first, then parent and detachment errors,
 * then nodeProcessing. nodeProcessing creates or reuses a design-run table and executes the node
 * query. A failed query is wrapped in ReprocessNodeException, which gives the node one more
 * attempt marked for refresh; a second failure becomes a WrongInputState error.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.errors.ForceProcessSingleNode
import ai.garrovio.backend.dataflow.processing.design.errors.GPTGeneratedSQLException
import ai.garrovio.backend.dataflow.processing.design.errors.NodeStaleException
import ai.garrovio.backend.dataflow.processing.design.errors.ReprocessNodeException
import ai.garrovio.backend.dataflow.processing.design.errors.Reason
import ai.garrovio.backend.dataflow.processing.design.errors.handleThrowableNodeProcessing
import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.states.NodeStatesSubscriptionManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredStartingNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.nodes.ChangeTypeNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.tools.multithread.ReentryCoroutine
import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.ErrorNodeStateKind
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.OkNodeState
import ai.garrovio.types.graph.StaleNodeState
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

/**
 * Holds no mutable state of its own: all node and processing state lives in the injected storages,
 * and flowId scopes every table lookup and deletion.
 */
class DraftNodeProcessor(
    internal val flowId: FlowId,
    private val nodeQueryManager: DesignNodeQueryManager,
    private val designRunTableManager: DesignRunTableManager,
    private val connectorProvider: ConnectorProvider,
    internal val nodeStatesStorage: NodeStatesSubscriptionManager,
    private val nodeProcessingStorage: NodeProcessingStorage,
    private val designTableLoader: DesignTableLoader,
    private val dataSourceNodeProcessing: DataSourceNodeProcessing,
    private val fileContentRegistry: FileContentRegistry
) {

    /**
     * Only forwards the graph declaration supplier and the commit callback to
     * DataSourceNodeProcessing, which uses them when file source nodes are handled.
     */
    fun init(
        graphDeclarationSupplier: () -> GraphDeclaration,
        updateGraphWithCommitResult: (GraphAndMemoryChangeSet) -> Unit
    ) {
        dataSourceNodeProcessing.init(graphDeclarationSupplier, updateGraphWithCommitResult)
    }

    /**
     * Recalculate all nodes provided by [nodesToRecalculate]
     */
    fun processNodes(
        nodesToRecalculate: NodesToRecalculate,
        recalculateScope: ReentryCoroutine,
        parentNodeProcessingStorage: NodeProcessingStorage? = null,
        parentCompiledGraph: CompiledGraph? = null
    ): Job {
        // A caller-supplied storage replaces this processor's own one for the whole launched run,
        // so start and finish marks land in the parent's bookkeeping.
        val parentStorage = (parentNodeProcessingStorage ?: nodeProcessingStorage)
        val processNodesBlock = DraftNodeProcessorProcessNodesClosure(nodesToRecalculate, this, parentStorage, parentCompiledGraph)
        // The coroutine name carries the recalculation reason, e.g.
        // "NodeRecalculateScope/<reason>", and the Sentry context element is added so errors in
        // the launched job are reported with it.
        return recalculateScope.launch(
            "NodeRecalculateScope/${nodesToRecalculate.reason}",
            nodesToRecalculate.reason.reason,
            SentryReporter.coroutineContextElement(),
            processNodesBlock
        )
    }

    /**
     * Returns the node's final state after at most two attempts, and keeps the node's processing
     * mark balanced on every exit path. The first attempt ends in one of three ways: normally, by
     * ReprocessNodeException, which leads to retryProcessing, or by any other throwable, which is
     * rethrown.
     */
    internal suspend fun processWithRetry(
        nodeProcessingStorage: NodeProcessingStorage,
        nodeStatesStorage: NodeStatesSubscriptionManager,
        node: CompiledNode,
        nodesToRecalculate: NodesToRecalculate,
        parentCompiledGraph: CompiledGraph? = null,
        forceReprocess: Boolean = false
    ): NodeState {
        try {
            // Each path below ends in finishProcessing: on success just before the return, in
            // retryProcessing's finally on retry, and in the generic catch on other failures.
            nodeProcessingStorage.startProcessing(node.id)

            val processNodeState = processNodeState(
                node = node,
                nodeStatesStorage = nodeStatesStorage,
                nodesToRecalculate = nodesToRecalculate,
                nodeProcessingStorage = nodeProcessingStorage,
                parentCompiledGraph = parentCompiledGraph,
                forceReprocess = forceReprocess
            )

            // An import error is not returned as a state; it is turned into ReprocessNodeException
            // so that it takes the same retry path as a failed query.
            if (processNodeState is ErrorNodeState) {
                if (processNodeState.errorKind == ErrorNodeStateKind.ErrorImport) {
                    throw ReprocessNodeException(IllegalStateException(processNodeState.error))
                }
            }

            nodeProcessingStorage.finishProcessing(node.id)
            return processNodeState
        } catch (e: ReprocessNodeException) {
            logger.warn {
                "Node was not processed, try another one cause: ${e.cause?.message ?: e}"
            }

            // finishProcessing is not called here, because retryProcessing calls it in its finally
            // block after the second attempt.
            return retryProcessing(
                nodeProcessingStorage = nodeProcessingStorage,
                node = node,
                nodeStatesStorage = nodeStatesStorage,
                processNodeState = {
                    processNodeState(
                        node = node,
                        nodeStatesStorage = nodeStatesStorage,
                        nodesToRecalculate = nodesToRecalculate,
                        nodeProcessingStorage = nodeProcessingStorage,
                        parentCompiledGraph = parentCompiledGraph,
                        forceReprocess = forceReprocess
                    )
                }
            )
        } catch (t: Throwable) {
            // Releases the processing mark before rethrowing, so a failure that is neither a
            // reprocess request nor handled below cannot leave the node marked as in progress.
            nodeProcessingStorage.finishProcessing(node.id)
            throw t
        }
    }

    /**
     * Performs the second and last attempt for a node. A ReprocessNodeException from this attempt
     * is not retried again; it is stored as a WrongInputState error and returned.
     */
    private suspend inline fun retryProcessing(
        nodeProcessingStorage: NodeProcessingStorage,
        node: CompiledNode,
        nodeStatesStorage: NodeStatesSubscriptionManager,
        processNodeState: () -> NodeState
    ): NodeState {
        // Flags the node for refresh before the attempt, so processNodeState sees
        // isNodeShouldBeRefreshed and does not return the previous final state unchanged.
        nodeStatesStorage.explicitlySetRefreshStateNode(node.nodeReference)

        return try {
            processNodeState()
        } catch (e: ReprocessNodeException) {
            logger.warn(DraftNodeProcessorRetryProcessingClosure2(node, e))

            // Only the message differs between the two branches: a GPTGeneratedSQLException cause
            // gets its own message, and every other cause gets the generic one.
            val errorState = e.cause.let { cause ->
                if (cause is GPTGeneratedSQLException) {
                    NodeState.errorState(
                        nodeId = node.id,
                        fingerprint = node.hashId,
                        error = "GPT returned invalid response and generated SQL fails.",
                        errorKind = ErrorNodeStateKind.WrongInputState
                    )
                } else {
                    NodeState.errorState(
                        nodeId = node.id,
                        fingerprint = node.hashId,
                        error = "Node was not processed",
                        errorKind = ErrorNodeStateKind.WrongInputState
                    )
                }
            }

            // Stored even when forceReprocess is set, unlike the normal path in processNodeState,
            // so the failure stays visible to subscribers.
            nodeStatesStorage.set(node.nodeReference, errorState)

            errorState
        } finally {
            nodeProcessingStorage.finishProcessing(node.id)
        }
    }

    /**
     * getCached yields the current state, which is passed on as the starting point for
     * transitions, and the previous final state, which can be reused as is.
     */
    private suspend fun processNodeState(
        node: CompiledNode,
        nodeStatesStorage: NodeStatesSubscriptionManager,
        nodesToRecalculate: NodesToRecalculate,
        nodeProcessingStorage: NodeProcessingStorage,
        parentCompiledGraph: CompiledGraph?,
        forceReprocess: Boolean
    ): NodeState {
        val draftNodes = nodesToRecalculate.draftNodes
        val compiledGraph = nodesToRecalculate.compiledGraph
        val memory = nodesToRecalculate.memory
        val reason = nodesToRecalculate.reason

        val nodeReference = node.nodeReference
        val (nodeState, prevFinalNodeState) = nodeStatesStorage.getCached(nodeReference)

        // A forced run counts as a refresh, so the cached Ok shortcut below never applies to it.
        val shouldRefreshNode = nodeStatesStorage.isNodeShouldBeRefreshed(nodeReference) || forceReprocess

        // Work is skipped only when no refresh is wanted and the last final state was Ok. For
        // example, a node previously Ok and not flagged returns that state without touching
        // tables; a node whose last state was an error is always recomputed.
        val state = if (shouldRefreshNode || prevFinalNodeState !is OkNodeState) {
            processNode(
                node = node,
                currentState = nodeState,
                compiledGraph = compiledGraph,
                memory = memory,
                nodeIsDraft = draftNodes.contains(node.id),
                shouldRefreshNode = shouldRefreshNode,
                nodeProcessingStorage = nodeProcessingStorage,
                parentCompiledGraph = parentCompiledGraph,
                reason = reason
            )
        } else {
            prevFinalNodeState
        }

        // Forced runs do not write their state back; forceProcessSingleNode returns it to its
        // caller instead.
        if (!forceReprocess) {
            nodeStatesStorage.set(nodeReference, state)
        }

        return state
    }

    /**
     * Turns one node into a new state. Stale signals become a stale state and other failures go
     * through handleThrowableNodeProcessing, while cancellation and reprocess requests are
     * rethrown.
     */
    private suspend fun processNode(
        node: CompiledNode,
        currentState: NodeState,
        compiledGraph: CompiledGraph,
        memory: GraphMemory,
        nodeIsDraft: Boolean,
        shouldRefreshNode: Boolean,
        nodeProcessingStorage: NodeProcessingStorage,
        parentCompiledGraph: CompiledGraph?,
        reason: Reason
    ): NodeState {
        try {
            // measureTimedValue is inline, so every return inside this block leaves processNode
            // directly and skips the slow-processing warning below.
            val (_state, duration) = measureTimedValue {
                logger.debug {
                    "Start to process: $node"
                }

                // Only DeclaredFileSourceNode goes through the local file data source handling;
                // every other node type reports its file as unchanged.
                val nodeLocalFileChanged = if (node is DeclaredFileSourceNode) {
                    val localFileDataSource = dataSourceNodeProcessing.handleLocalFileDataSource(
                        node = node,
                        nodeState = currentState,
                        flowSettings = compiledGraph.flowSettings,
                        nodeIsDraft = nodeIsDraft,
                        shouldRefreshNode = shouldRefreshNode,
                        reason = reason
                    )
                    // An error or fetching state from the data source handling ends processing at
                    // once, so no table is built for a source that is still loading or has failed.
                    localFileDataSource.errorNodeState?.let { return it }

                    localFileDataSource.fetchingNodeState?.let { return it }

                    // A changed local file forces a refresh below even when the node itself was
                    // not flagged for one.
                    localFileDataSource.changed
                } else {
                    false
                }

                if (nodeLocalFileChanged) {
                    logger.info {
                        "Data Source node has changed: $node, need recalculation"
                    }
                }

                // an error state is returned right away, without the duration check
                val errorNodeState = handleErrorNodeState(node, compiledGraph, currentState, nodeIsDraft)
                if (errorNodeState != null) {
                    return errorNodeState
                }

                // Reached only when no parent or detachment error applies, and the local file
                // change is merged into shouldRefreshNode here.
                processNonErrorNode(
                    node = node,
                    compiledGraph = compiledGraph,
                    memory = memory,
                    parentCompiledGraph = parentCompiledGraph,
                    nodeIsDraft = nodeIsDraft,
                    shouldRefreshNode = shouldRefreshNode || nodeLocalFileChanged,
                    nodeState = currentState,
                    nodeProcessingStorage = nodeProcessingStorage
                )
            }

            // The overall threshold is 10 seconds; processNonErrorNode warns separately after 1
            // second for the query part alone.
            if (duration > 10.seconds) {
                logger.warn(DraftNodeProcessorClosure(duration, node))
            }

            return _state
        } catch (t: CancellationException) {
            logger.warn { "Unwanted cancellation?: ${t.message ?: t}" }
            throw t
        } catch (e: ReprocessNodeException) {
            logger.info {
                "Reprocess cause: ${e.cause?.message ?: e}"
            }

            throw e
        } catch (e: NodeStaleException) {
            return currentState.setStale(node.hashId)
        } catch (t: Throwable) {
            return handleThrowableNodeProcessing(
                t,
                compiledGraph,
                node,
                currentState,
                flowId,
                DraftNodeProcessorProcessNodeClosure7(this)
            )
        } finally {
            logger.debug {
                "Finish to process: $node"
            }
        }
    }

    /**
     * Returns the row index of wrongValue in the first converted column found in the table. The
     * rows are loaded for the change-type node, using the fetch id taken from the state of the
     * node it reads from. It returns null when that state has no fetch id or no converted field
     * matches a column, and -1 when the first matching column lacks the value.
     */
    internal suspend fun fetchRowId(
        compiledGraph: CompiledGraph,
        previousNodeReference: CompiledNodeReferenceBase,
        changeTypeNode: ChangeTypeNode,
        wrongValue: String?
    ): Int? {
        val previousNodeState = nodeStatesStorage.getCached(
            DeclaredNodeReference(previousNodeReference.referenceId, previousNodeReference.referencedHashId)
        ).currentState

        // The current fetch id is preferred and the effective one is the fallback; when both are
        // null, no table is loaded.
        val fetchId = previousNodeState.currentFetchId ?: previousNodeState.effectiveFetchId ?: return null
        val nodeTable = designTableLoader.getTableRows(
            flowId,
            compiledGraph.nodeById(changeTypeNode.id),
            compiledGraph.nodeDataSortsById(changeTypeNode.id),
            fetchId
        )

        // The field name is the text between the first two backticks of the conversion expression,
        // e.g. "`price`" gives "price". An expression without backticks is left as it is.
        val fieldNames = changeTypeNode.fieldsToConvert.map { it.fieldToConvert.expression.substringAfter('`').substringBefore('`') }
        val columns = nodeTable.providedCells.cols
        // The sequence is lazy, so only the first field that matches a column is searched. With
        // fields [a, b], where only b is a column and holds wrongValue at row 3, the result is 3.
        return fieldNames
            .asSequence()
            .mapNotNull { columns.find { col -> col.fieldInfo.name == it } }
            .map { columns[columns.indexOf(it)] }
            .map { column -> column.values.indexOfFirst { it == wrongValue } }
            .firstOrNull()
    }

    /**
     * Recomputes a single node outside any launched scope, with forceReprocess set, so the cached
     * Ok state is ignored and the result is returned without being stored. The nodeById lookup
     * runs before the try, so a failure there reaches the caller, while exceptions from processing
     * are logged and give null.
     */
    suspend fun forceProcessSingleNode(
        draftNodes: Set<NodeId>,
        compiledGraph: CompiledGraph,
        memory: GraphMemory,
        nodeId: NodeId
    ): NodeState? = compiledGraph.nodeById(nodeId).let { node ->
        try {
            // Only this node is listed, so no other node is recalculated; the graph tracking is
            // compiled again for this call.
            val nodesToRecalculate = NodesToRecalculate(
                compiledGraph = compiledGraph,
                graphTracking = compiledGraph.compileGraphTracking(),
                memory = memory,
                draftNodes = draftNodes,
                nodes = listOf(nodeId),
                reason = ForceProcessSingleNode,
            )

            processWithRetry(
                nodeProcessingStorage = nodeProcessingStorage,
                nodeStatesStorage = nodeStatesStorage,
                node = node,
                nodesToRecalculate = nodesToRecalculate,
                forceReprocess = true
            )
        } catch (e: Exception) {
            logger.error(e) { "Unknown exception occurred while force-processing node $nodeId" }
            null
        }
    }

    /**
     * Handle error node in propagation graph, which means to move it to the error state
     * (or to the stale state for a draft node).
     * Error happens when a node other than a starting one is detached or one of the parents has wrong state
     */
    private fun handleErrorNodeState(
        node: CompiledNode,
        compiledGraph: CompiledGraph,
        nodeState: NodeState,
        nodeIsDraft: Boolean
    ): NodeState? {
        // True when any dependency has an empty reference id or points to a node missing from the
        // graph. A node with no dependencies gives false here.
        val nodeHaveNoParents = node.dependsOn
            .any { it.referenceId.isEmpty() || !compiledGraph.containsNodeById(it.referenceId) }

        // The starting-node check comes first, so a DeclaredStartingNode is never given the
        // UnlinkedNode error even if its dependencies are unknown.
        val errorNodeState = when {
            node is DeclaredStartingNode -> {
                // always check if there is a wrong parent
                val wrongParentNodeState = nodeStatesStorage
                    .getAll(node.dependsOn)
                    .find { it.second !is OkNodeState && it.second !is StaleNodeState }

                // A parent in Ok or Stale state is acceptable; any other parent state, such as an
                // error, makes this node an error that names the first such parent found.
                if (wrongParentNodeState != null) {
                    nodeState.setError(
                        prefingerprint = node.hashId,
                        userFriendlyError = "Error building node data, see log for more details",
                        errorKind = ErrorNodeStateKind.Error,
                        error = "$node depends on node ${wrongParentNodeState.first} with state ${wrongParentNodeState.second}"
                    )
                } else {
                    null
                }
            }

            // Marks a node as unlinked when a dependency is empty or unknown; its parents' states
            // are not looked at in that case.
            nodeHaveNoParents -> {
                nodeState.setError(
                    prefingerprint = node.hashId,
                    userFriendlyError = "Node is detached",
                    errorKind = ErrorNodeStateKind.UnlinkedNode,
                    error = "$node depends is detached (or depends on unknown node)"
                )
            }

            else -> {
                // always check if there is a wrong parent
                val wrongParentNodeState = nodeStatesStorage
                    .getAll(node.dependsOn)
                    .find { it.second !is OkNodeState && it.second !is StaleNodeState }

                // Same parent-state rule as for starting nodes, applied to every node that has all
                // its dependencies present in the graph.
                if (wrongParentNodeState != null) {
                    nodeState.setError(
                        prefingerprint = node.hashId,
                        userFriendlyError = "Error building node data, see log for more details",
                        errorKind = ErrorNodeStateKind.Error,
                        error = "$node depends on node ${wrongParentNodeState.first} with state ${wrongParentNodeState.second}"
                    )
                } else {
                    null
                }
            }
        }

        // The error is always logged, but a draft node is made stale instead of failed, so only
        // non-draft nodes end up in the error state.
        if (errorNodeState != null) {
            logger.warn { "Node in ErrorState (Draft=${nodeIsDraft}): ${errorNodeState.originalError}" }
            return if (nodeIsDraft) {
                nodeState.setStale(node.hashId)
            } else {
                errorNodeState
            }
        }

        return null
    }

    /**
     * Runs the table-building step and wraps its result into an Ok state carrying the node
     * fingerprint, the fetch id and the sample flag.
     */
    private suspend fun processNonErrorNode(
        node: CompiledNode,
        compiledGraph: CompiledGraph,
        memory: GraphMemory,
        parentCompiledGraph: CompiledGraph?,
        nodeIsDraft: Boolean,
        shouldRefreshNode: Boolean,
        nodeState: NodeState,
        nodeProcessingStorage: NodeProcessingStorage
    ): NodeState {
        val (sampleMark, duration) = measureTimedValue {
            nodeProcessing(node, compiledGraph, memory, nodeIsDraft, shouldRefreshNode, nodeProcessingStorage, parentCompiledGraph)
        }

        // Warns after 1 second here, a lower threshold than the 10 seconds used for the whole of
        // processNode.
        if (duration > 1.seconds) {
            logger.warn(DraftNodeProcessorClosure3(duration, node, this))
        }

        return nodeState.setOk(
            nodeFingerprint = node.hashId,
            currentFetchId = sampleMark.fetchId,
            isSample = sampleMark.isSample
        )
    }

    /**
     * Runs on the APP_DISPATCHERS_DELAYED_RESULT_TASK dispatcher and returns the fetch id of the
     * node's design-run table, plus whether it holds at least a full sample.
     */
    internal suspend fun nodeProcessing(
        node: CompiledNode,
        compiledGraph: CompiledGraph,
        memory: GraphMemory,
        nodeIsDraft: Boolean,
        shouldRefreshNode: Boolean,
        nodeProcessingStorage: NodeProcessingStorage,
        parentCompiledGraph: CompiledGraph? = null
    ): FetchIdSampleMark = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
        val connector = connectorProvider.designTimeDB
        // The dictionary may be null; its hash, also possibly null, becomes part of the table
        // lookup key.
        val dictionary = memory.dictionaryByNodeId(node.id)
        val nodeReference = node.nodeReference
        val logicalSchema = getLogicalSchema(node)
        // A null result throws IllegalStateException before the try below, so this case is not
        // wrapped as ReprocessNodeException and is not retried.
        val (fetchId, size, tableName, fetchIdExists) = designRunTableManager.createOrGetTableForNode(
            flowId = flowId,
            nodeReference = nodeReference,
            schema = logicalSchema,
            db = connector.db,
            dictionaryHash = dictionary?.hash,
            nodeIsDraft = nodeIsDraft,
            shouldRefreshNode = shouldRefreshNode
        ) ?: error("No table for ${nodeReference.display()}")
        val sampleSize = compiledGraph.flowSettings.sample().samplingSizeOrDefault

        // An existing fetch is reused without running the query. The sample flag compares row
        // count with sample size, e.g. 500 rows with sample size 1000 gives false, and 1000 rows
        // gives true.
        if (fetchIdExists) {
            logger.info { "${fetchId} exists for node ${node}, no need to process" }
            FetchIdSampleMark(fetchId, size >= sampleSize)
        } else {
            try {
                nodeQueryManager.executeNode(
                    graph = compiledGraph,
                    memory = memory,
                    parentGraph = parentCompiledGraph,
                    node = node,
                    dictionary = dictionary,
                    nodeTable = tableName,
                    connector = connector,
                    nodeIsDraft = nodeIsDraft,
                    nodeProcessingStorage = nodeProcessingStorage,
                    setFetchStatus = DraftNodeProcessorNodeProcessingClosure2x2(nodeStatesStorage),
                )
            } catch (e: NodeStaleException) {
                // A stale signal skips the cleanup below and reaches processNode, which turns it
                // into a stale state.
                logger.warn { e.message }
                throw e
            } catch (t: Throwable) {
                // The partial table is dropped, the processing mark is released and the node state
                // is reset before wrapping. The next attempt therefore starts from a fresh table
                // instead of reusing a half-filled one.
                designRunTableManager.deleteTableForNode(flowId, nodeReference)
                nodeProcessingStorage.finishProcessing(nodeReference.nodeId)
                nodeStatesStorage.resetNodeState(nodeReference)

                throw ReprocessNodeException(t)
            }

            // The table is read again after execution, because the query can change the fetch id
            // and row count reported by createOrGetTableForNode.
            getFetchIdWithSampleMark(connector, nodeReference, fetchId, sampleSize)
        }
    }

    /**
     * Destination nodes that declare onlyPrimitiveColumns get a schema built only from primitive
     * preview fields; every other node uses all preview fields.
     */
    private fun getLogicalSchema(node: CompiledNode): LogicalTableSchema {
        val declaration = node.declaration
        val logicalSchema = if (declaration is DestinationNode && declaration.onlyPrimitiveColumns) {
            val primitivePreviewFields = node.previewFields.filter { it.type.isPrimitiveType() }
            LogicalTableSchema.fromPreviewFields(primitivePreviewFields)
        } else {
            LogicalTableSchema.fromPreviewFields(node.previewFields)
        }
        return logicalSchema
    }

    /**
     * Falls back to the fetch id known before execution, with isSample false, when no design-run
     * table is found after processing.
     */
    private suspend fun getFetchIdWithSampleMark(
        connector: Connector,
        nodeReference: DeclaredNodeReference,
        fetchId: FetchId,
        sampleSize: Int
    ): FetchIdSampleMark {
        val nodeTableAfterProcessing = designRunTableManager.getDesignRunTable(
            db = connector.db,
            flowId,
            nodeReference
        ) ?: return FetchIdSampleMark(fetchId, false)

        val (newFetchId, newSize) = nodeTableAfterProcessing
        return FetchIdSampleMark(
            newFetchId,
            newSize >= sampleSize
        )
    }

    /**
     * Exports a file destination's table to a file through the FileContentRegistry, but only when
     * its table already has a fetch; other node types pass the check without being exported.
     */
    suspend fun saveDestinationNodeFile(node: CompiledNode) {
        val connector = connectorProvider.designTimeDB
        val nodeReference = node.nodeReference
        // Unlike nodeProcessing, this call uses the full preview-field schema and non-draft mode,
        // and it passes no dictionary hash.
        val (_, _, tableName, fetchIdExists) = designRunTableManager.createOrGetTableForNode(
            flowId = flowId,
            nodeReference = nodeReference,
            schema = LogicalTableSchema.fromPreviewFields(node.previewFields),
            db = connector.db,
            nodeIsDraft = false,
        ) ?: error("No table for ${nodeReference.display()}")

        if (fetchIdExists) {
            if (node is DeclaredFileDestinationNode) {
                DBDesignExecutor.exportLocalNodeFromDbToFile(
                    connector.db,
                    node,
                    tableName,
                    fileContentRegistry
                )
            }
        } else {
            logger.debug { "Node ${node.declaration.logName()} doesn't have compiled node table, skip" }
        }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger { }

        /**
         * The pair returned by table building: the fetch id of the node's table and whether that
         * table holds at least the configured sample size.
         */
        internal data class FetchIdSampleMark(val fetchId: FetchId, val isSample: Boolean)
    }
}
