/*
 * Runs the external-call stages of a job run (API search, API table, enrichment, external API and
 * prompt-driven "magic column" nodes) and writes their results into each node's runtime table.
 * executeExternalCallsNode picks a handler by node type. The search and table handlers turn JSON
 * already kept in a node dictionary into rows. The other three build a RowProcessor and share
 * runExternalCalls. That loop reads source rows in chunks through retried transactions, hands them
 * to a RuntimeExternalCallsExecutor, reports progress through jobRunStatesManager, and saves the
 * executor's updated dictionary mapping back to memoryProvider.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.clients.external.ExternalNodeClient
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.external.api.builder.ApiSearchExternalApiDataBuilder
import ai.garrovio.backend.dataflow.processing.design.external.api.builder.EnrichmentExternalApiDataBuilder
import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger as transactionLogger
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataBuilder
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.expressions.declared.DeclaredJsonPathExpression
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.expressions.parser.domain.json.RuntimeJsonPathUtils
import ai.garrovio.external.calls.converter.convertRequestDescriptorToAIRequestConfig
import ai.garrovio.external.calls.processors.row.ExternalAPIRowProcessor
import ai.garrovio.external.calls.processors.row.GPTRowProcessor
import ai.garrovio.external.calls.processors.row.RowFlowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.gpt.GPTManager
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.nodes.CompiledUnnestField
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.EnrichmentProvidingNode
import ai.garrovio.tools.coroutines.GarrovioJobRunTimeouts
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isNotAlive
import ai.garrovio.types.api.external.AllAtOnce
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.serialization.jsonpath.MainRoot

import io.github.oshai.kotlinlogging.KotlinLogging

import java.sql.BatchUpdateException
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration
import kotlin.time.measureTime

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds one job run's context, which every handler reuses: its lifetime, id, table manager, the
 * clients that make the outside calls, and the dictionary memory. designTimeLimit is the only
 * mutable state, and it persists across calls.
 */
class RuntimeExternalCallsProcessor(
    private val lifetime: Lifetime,
    private val jobRunId: JobRunId,
    private val jobRunTableManager: JobRunTableManager,
    private val gptManager: GPTManager,

    private val memoryProvider: RuntimeGraphMemoryProvider,
    private val externalNodeClient: ExternalNodeClient,

    private val enrichmentService: EnrichmentService,
    internal val jobRunStatesManager: JobRunStatesManager,
    serializer: Json,
) {

    private companion object {

        private val logger = KotlinLogging.logger {  }
        /**
         * Chunk size handed to RuntimeExternalCallsExecutor.externalCallsChunk on every loop
         * iteration of runExternalCalls.
         */
        private const val DEFAULT_CHUNK_SIZE: Int = 100
    }

    /**
     * One parser and evaluator shared by all handlers, so raw JSON results and JSON path lookups
     * go through the same serializer configuration.
     */
    private val jsonPathUtils = JsonPathExpressionUtils(serializer)
    private val runtimeJsonPathUtils = RuntimeJsonPathUtils(jsonPathUtils)

    /**
     * Caps how many source rows runExternalCalls will read before it stops. Int.MAX_VALUE means no
     * cap applies until setDesignTimeLimit is called. The check happens after a chunk is
     * processed, so the count can overshoot by up to one chunk.
     */
    private var designTimeLimit: Int = Int.MAX_VALUE

    fun setDesignTimeLimit(limit: Int) {
        this.designTimeLimit = limit
    }

    suspend fun executeExternalCallsNode(
        graph: CompiledGraph,
        node: DeclaredExternalCallsNode,
        nodeTable: Table,
        db: Database
    ) {

        // API search and API table nodes work from their stored dictionary. They need no upstream
        // table, so they are dispatched before the source lookup that the other node types need.
        when (node) {
            is DeclaredAPISearchNode -> executeAPISearchNode(graph, node, nodeTable, db)
            is DeclaredAPITableNode -> executeAPITableNode(node, nodeTable, db)
            else -> {
                // Only the first dependency is used as the data source. dependsOn must be
                // non-empty, and its first element must be a CompiledNodeReferenceBase, or this
                // cast fails.
                val anySourceNodeReference = node.dependsOn.first() as CompiledNodeReferenceBase
                val sourceNode = graph.nodeById(anySourceNodeReference.referenceId)
                val sourceTable = getNodeRuntimeTable(sourceNode.id)
                val sourceFields = sourceNode.providedFields

                // This inner when covers the three remaining external-call kinds. Any other
                // subtype reaching here does nothing.
                when (node) {
                    is DeclaredEnrichmentNode -> executeEnrichmentNode(graph, node, sourceTable, nodeTable, db, sourceFields)
                    is DeclaredExternalAPINode -> executeExternalAPINode(node, sourceTable, nodeTable, db, sourceFields)
                    is DeclaredMagicColumnNode -> executeMagicColumnNode(node, sourceTable, nodeTable, db, sourceFields)
                }
            }
        }
    }

    /**
     * Resolves the physical table that holds a node's rows for this job run, using the job run id
     * and node id as the key. It returns the view without preview fields, so the column order
     * matches providedFields.
     */
    private suspend fun getNodeRuntimeTable(nodeId: NodeId): Table {
        val sourceTableId = JobRunTableReference(
            jobRunId,
            nodeId
        )
        val physicalTable = jobRunTableManager.getPhysicalTable(sourceTableId)
        return physicalTable.tableWithoutPreviewFields
    }

    private suspend fun executeAPISearchNode(
        graph: CompiledGraph,
        node: DeclaredAPISearchNode,
        nodeTable: Table,
        db: Database
    ) {
        // Loads this node's cached dictionary keyed by its input columns. When nothing is cached,
        // an empty dictionary is returned instead of null.
        var nodeDictionary = memoryProvider.getDictionaryOrEmpty(
            node.id,
            node.inputColumns()
        )
        val cleanupNodeDictionary = node.cleanupNodeDictionary
        // Without cleanup the node can only replay cached responses, so an empty cache means there
        // is nothing to insert.
        if (!cleanupNodeDictionary && nodeDictionary.isEmpty()) {
            logger.warn { "Dictionary for APITable ${node.id} not found" }
            return
        }
        // With cleanup enabled, fresh search requests run first and their entries are appended to
        // the dictionary before any rows are built.
        if (cleanupNodeDictionary) nodeDictionary = executeApiSearchNodeDictionaryRequests(node, db, graph, nodeDictionary)
        val enrichmentProviderQuery = node.enrichmentProviderQuery
        val outputPropertiesEntryPath = enrichmentProviderQuery.rootJsonPath()

        // Computed at most once, and only if some entry's root path yields an array. Unnest fields
        // whose JSON path did not parse are dropped rather than failing.
        val pathsAsColumns by lazy(LazyThreadSafetyMode.NONE) {
            node.unnestFields
                .filter { it.jsonPath.parsedExpression != null }
                .map { field ->
                    requireNotNull(field.jsonPath.parsedExpression) to field.field.type
                }
        }

        // Each dictionary entry becomes one or more rows. An array at the root path expands to one
        // row per element, with extra columns from the unnest fields. A null lookup or a non-root
        // path yields a single row holding the whole parsed JSON. Any other scalar or object
        // yields one row with its converted value. The entry's status is appended to every row
        // only when the node declares a status field.
        val processedChunk = nodeDictionary.mapping.flatMap { (_, rawJsonValue, status) ->
            val statusList = if(node.statusField != null) listOf(status) else listOf()
            val wholeJson = jsonPathUtils.jsonParser.parseToJsonElement(rawJsonValue)
            val defaultResult by lazy(LazyThreadSafetyMode.NONE) { listOf(listOf(wholeJson) + statusList) }
            when (outputPropertiesEntryPath) {
                is MainRoot -> {
                    val jsonElement = jsonPathUtils.jsonValue(wholeJson, outputPropertiesEntryPath)
                    when (jsonElement) {
                        is JsonArray -> {
                            runtimeJsonPathUtils.toTable(
                                jsonArray = jsonElement,
                                insertedJsonPaths = pathsAsColumns,
                                saveRawResponse = node.saveRawResponse,
                                status = statusList
                            )
                        }
                        null -> defaultResult
                        else -> listOf(listOf(runtimeJsonPathUtils.toInsertedValue(jsonElement)) + statusList)
                    }
                }
                else -> defaultResult
            }
        }

        // All rows from every dictionary entry are inserted in one call, after the whole mapping
        // has been processed.
        DBRuntimeExecutor.externalCallsInsertion(
            db,
            nodeTable,
            processedChunk,
            node.id
        )
    }

    /**
     * Reads the rows feeding the search's query parameters, builds the request data and a row
     * processor, and collects the dictionary entries that the processor emits. Only a
     * RowFlowProcessor triggers requests. Any other processor returns the dictionary unchanged,
     * with no progress update and no memory write.
     */
    private suspend fun executeApiSearchNodeDictionaryRequests(
        node: DeclaredAPISearchNode,
        db: Database,
        graph: CompiledGraph,
        nodeDictionary: NodeDictionary
    ): NodeDictionary {
        val tableDataList = getQueryTableData(
            db, graph, node.queryParameters
        )
        val data = ApiSearchExternalApiDataBuilder.fetchDataFor(
            tableDataList,
            node,
            AllAtOnce
        )
        val rowProcessor = ApiSearchExternalApiDataBuilder.buildRowProcessor(
            enrichmentService,
            tableDataList,
            node,
            AllAtOnce,
            data
        )

        return when (rowProcessor) {
            is RowFlowProcessor -> {
                // Progress is reported against maxRowsPerSearch rather than the number of selected
                // rows. Start is set at 0 and finish at maxRowsPerSearch, whatever was actually
                // returned.
                val selectedData = data.selectedData
                val selectedDataSize = selectedData.size
                val declaration = node.declaration
                val maxRowsPerSearch = node.maxRowsPerSearch
                jobRunStatesManager.setJobRunExternalStateProgress(
                    BatchTaskProgressState.start(
                        resultSize = 0,
                        externalCallsCount = 0,
                        totalExternalCallsCount = maxRowsPerSearch
                    ),
                    declaration.name,
                    declaration.enrichmentProvider.id
                )
                // Rows are processed one after another. Each row's flow is fully collected with
                // toList before the next row starts, and every emitted item's dictionaryEntries
                // are flattened into one list.
                val entries = selectedData.flatMap { row ->
                    val rowFlow = rowProcessor.processRows(
                        row.id,
                        row.values,
                        selectedDataSize
                    ).onEach(
                        RuntimeExternalCallsProcessorExecuteApiSearchNodeDictionaryRequestsEntriesClosure1x1(node, this, maxRowsPerSearch)
                    )
                    rowFlow.map { it.dictionaryEntries }
                        .toList().flatten()
                }
                // New entries are added after the existing mapping rather than replacing it. The
                // result is stored in memory and also returned, so the caller builds rows from it.
                val updatedDictionary = nodeDictionary.copy(
                    mapping = nodeDictionary.mapping + entries
                )
                jobRunStatesManager.setJobRunExternalStateProgress(
                    BatchTaskProgressState.finish(
                        resultSize = maxRowsPerSearch,
                        totalExternalCallsCount = maxRowsPerSearch
                    ),
                    declaration.name,
                    declaration.enrichmentProvider.id
                )
                memoryProvider.updateMemory(updatedDictionary)
                updatedDictionary
            }
            else -> nodeDictionary
        }
    }

    /**
     * Replays a single stored API response into the node table. The dictionary must hold exactly
     * one entry with a non-null output. singleOrNull yields null for both zero and several
     * entries, so any of those cases logs a warning and inserts nothing.
     */
    internal suspend fun executeAPITableNode(
        node: DeclaredAPITableNode,
        nodeTable: Table,
        db: Database
    ) {
        val nodeId = node.id
        val dictionary = memoryProvider.getDictionary(nodeId)
        if(dictionary == null) {
            logger.warn { "Dictionary for APITable $nodeId not found" }
            return
        }
        val entry = dictionary.mapping.singleOrNull()
        val outputValue = entry?.outputValue
        if(outputValue == null) {
            logger.warn { "Dictionary for APITable $nodeId contains more that one entry" }
            return
        }
        val wholeJson = jsonPathUtils.jsonParser.parseToJsonElement(outputValue)
        val jsonPath = node.selectedArrayPath.parsedExpression
        val defaultResult = listOf(listOf(wholeJson))
        // Follows the same array, null and scalar branching as the API search node, but with no
        // status column and no extra unnest columns.
        val processedChunk = when (jsonPath) {
            is MainRoot -> {
                when (val jsonElement = jsonPathUtils.jsonValue(wholeJson, jsonPath)) {
                    is JsonArray -> {
                        runtimeJsonPathUtils.toTable(
                            jsonArray = jsonElement,
                            saveRawResponse = node.saveRawResponse
                        )
                    }
                    null -> defaultResult
                    else -> listOf(listOf(runtimeJsonPathUtils.toInsertedValue(jsonElement)))
                }
            }
            else -> defaultResult
        }
        DBRuntimeExecutor.externalCallsInsertion(
            db,
            nodeTable,
            processedChunk,
            nodeId
        )
    }

    /**
     * Builds one TableData for each distinct source referenced by non-manual query parameters.
     * Parameters without a source are skipped, and equal sources are loaded once. Each table
     * carries the full row count of the source table alongside the rows actually read.
     */
    suspend fun getQueryTableData(
        db: Database,
        compiledGraph: CompiledGraph,
        queryParameters: List<DeclaredEnrichmentQueryParameter>
    ): List<TableData> {
        return queryParameters.filterNot { it.isManual }.mapNotNull { (_, source) ->
            source
        }.distinct().map { sourceField ->
            val sourceTableId = sourceField.referenceId
            val sourceTable = getNodeRuntimeTable(sourceTableId)
            // The total count is read outside the row transaction. It fills countTotalRows, while
            // rowsCount reflects rows.size, and the two can differ.
            val rowsCount = DBRuntimeExecutor.externalCallsRowsCount(db, sourceTable).toInt()
            val sourceNode = compiledGraph.nodeById(sourceTableId)

            // The transaction is retried up to three times unless it failed on a batch update
            val transactionName = "getTableRows"
            // Counts failed attempts. It is held in an AtomicReference because the transaction
            // closure also receives it.
            val repetitions = AtomicReference<Int?>(0)
            var savedException: Exception?
            var rows: List<ResultRow>
            while (true) {
                // The transaction runs under NonCancellable, so cancelling the caller does not
                // abort it midway. Failures come back as the Pair's second element instead of
                // being thrown, and the rows arrive in the first element on success.
                val transactionResult: Pair<Any?, Exception?> = withContext(
                    NonCancellable,
                    RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x1(
                        transactionName, repetitions, db, null, true, false, db, compiledGraph, sourceTable
                    )
                )
                val exception = transactionResult.second
                if (exception == null) {
                    @Suppress("UNCHECKED_CAST")
                    rows = transactionResult.first as List<ResultRow>
                    break
                }
                savedException = exception
                // A failure caused by BatchUpdateException skips the retry and goes straight to
                // logging and throwing. Any other failure is retried until three attempts in a row
                // have failed.
                if (exception.cause !is BatchUpdateException) {
                    repetitions.set(repetitions.get()!! + 1)
                    if (repetitions.get()!! < 3) continue
                }
                transactionLogger.error(
                    savedException,
                    RuntimeExternalCallsProcessorGetQueryTableDataLambdaInlinedTransactionDefaultClosure1x2(transactionName, repetitions)
                )
                throw IllegalStateException(
                    "SQLTransaction(" + transactionName + ") failed " + (repetitions.get()!! + 1) + " times without success, abort",
                    savedException
                )
            }

            // The builder is sized from the rows actually read. Each cell is pulled from the
            // ResultRow by column index, in row order starting at 0.
            val tableDataBuilder = TableDataBuilder(
                tableId = null,
                nodeId = sourceTableId,
                countTotalRows = rowsCount,
                previewFields = sourceNode.previewFields,
                rowsCount = rows.size
            )
            val columnSize = tableDataBuilder.columnSize

            rows.forEachIndexed { idx, row ->
                tableDataBuilder.appendRow(
                    rowIndex = idx,
                    isUnavailable = false,
                    columnSize = columnSize
                ) {
                    DBDesignExecutor.getCellValue(
                        row,
                        it
                    )
                }
            }
            tableDataBuilder.build()
        }
    }

    private suspend fun executeEnrichmentNode(
        graph: CompiledGraph,
        node: DeclaredEnrichmentNode,
        sourceTable: Table,
        nodeTable: Table,
        db: Database,
        sourceFields: List<CompiledField>
    ) {
        // Loads the query parameter source tables, which the enrichment row processor is built
        // with alongside the source fields.
        val tablesData = getQueryTableData(db, graph, node.queryParameters)

        val rowProcessor = EnrichmentExternalApiDataBuilder.buildRowProcessor(
            enrichmentService,
            node,
            tablesData,
            sourceFields
        )
        val sourceFieldsNames = sourceFields.map { it.name }
        // Reshapes each processed row before insertion by unnesting fields from the JSON result.
        // The status string is passed on only when the node declares a status field, which also
        // controls whether the status column appears.
        val processResultBeforeInsert: (List<Any?>, Boolean, Any?, String) -> List<Any?> =
                { sourceRow, shouldRun, result, status ->
                    unnestApiResultJsonFields(
                        result = result,
                        shouldRun = shouldRun,
                        unnestFields = node.unnestFields,
                        sourceColumns = sourceFieldsNames,
                        sourceRow = sourceRow,
                        saveJson = node.saveRawResponse,
                        status = if (node.statusField != null) status else null
                    )
                }

        runExternalCalls(
            node = node,
            sourceTable = sourceTable,
            nodeTable = nodeTable,
            db = db,
            sourceFields = sourceFields,
            processResultBeforeInsert  = processResultBeforeInsert,
            rowProcessor = rowProcessor
        )
    }

    /**
     * Builds the final row for one processed source row. With useRawResult, the result is appended
     * as one value. When the call did not run or the result is not a string, the row is padded
     * with nulls. Otherwise the JSON is parsed and unnested. The padded and unnested layouts
     * match: source columns, an optional JSON column, an optional status, then one column per
     * unnest field not named after a source column.
     */
    private fun unnestApiResultJsonFields(
        result: Any?,
        shouldRun: Boolean,
        unnestFields: List<CompiledUnnestField>,
        sourceColumns: List<String>,
        sourceRow: List<Any?>,
        saveJson: Boolean = true,
        status: String? = null,
        useRawResult: Boolean = false
    ): List<Any?> {

        if(useRawResult) {
            return sourceRow + result
        } else if (result !is String || !shouldRun) {
            // Unnest fields named like a source column overwrite that column instead of adding
            // one, so only the remaining fields get a null placeholder. Example: sources [a, b],
            // unnest fields a and c, saveJson true and status "ok" give [row..., null, "ok",
            // null].
            val numberOfNotSourceColumns = unnestFields.count { !sourceColumns.contains(it.field.name) }
            return buildList {
                addAll(sourceRow)
                if(saveJson) add(null) // save json
                if (status != null) add(status)
                repeat(numberOfNotSourceColumns) { add(null) }
            }
        }

        // A blank result and unparseable JSON are both treated as an empty object, so processing
        // continues. The error log keeps only the first 100 characters of the result.
        val resultObj = if(result.isBlank()){
            JsonObject(emptyMap())
        } else {
            try {
                jsonPathUtils.jsonParser.parseToJsonElement(result)
            } catch (e: SerializationException) {
                logger.error { "Json deserialization failed on result: ${result.take(100)}..., error: ${e.message}" }
                JsonObject(emptyMap())
            }
        }

        val allUnnested = unnestFields.associate { field ->
            field.field.name to getJsonValue(field.jsonPath, resultObj)
        }

        val jsonColumn = if (saveJson) listOf(getJsonValue(DeclaredJsonPathExpression.root, resultObj))
        else listOf()

        val status = listOfNotNull(status)

        // Example: sources [a, b] with row [1, 2], unnest a from $.x and c from $.y, and result
        // {"x":5,"y":7}. This gives [converted 5, 2] + [whole JSON] + [status] + [converted 7].
        val updatedColumns = allUnnested.filterKeys { sourceColumns.contains(it) }
        val newColumns = allUnnested.filterKeys { !sourceColumns.contains(it) }
        val parentColumns = sourceColumns.zip(sourceRow).map { (c, v) ->
            if (updatedColumns.containsKey(c)) updatedColumns[c] else v
        }
        return parentColumns + jsonColumn + status + newColumns.values
    }

    /**
     * Only expressions whose parsed form is MainRoot are evaluated. Any other parsed form, and a
     * lookup that finds nothing, give null.
     */
    private fun getJsonValue(jsonPathExpression: DeclaredJsonPathExpression, resultObj: JsonElement): Any? {
        val jsonPath = jsonPathExpression.parsedExpression
        return if (jsonPath is MainRoot) {
            jsonPathUtils.jsonValue(
                resultObj,
                jsonPath
            )?.let {
                runtimeJsonPathUtils.toInsertedValue(
                    it
                )
            }
        } else null
    }

    internal suspend fun executeExternalAPINode(
        node: DeclaredExternalAPINode,
        sourceTable: Table,
        nodeTable: Table,
        db: Database,
        sourceFields: List<CompiledField>,
    ) {
        // Results are inserted using runExternalCalls's default shaping, which appends the raw
        // output to the source row.
        val rowProcessor = ExternalAPIRowProcessor(
            config = ApiRowProcessorConfig(node.externalAPIInfo),
            inputColumns = sourceFields,
            sendRowsForEnrichment = RuntimeExternalCallsProcessorExecuteExternalAPINodeExternalAPIRowProcessorClosure(externalNodeClient)
        )

        runExternalCalls(
            node = node,
            sourceTable = sourceTable,
            nodeTable = nodeTable,
            db = db,
            sourceFields = sourceFields,
            rowProcessor = rowProcessor
        )
    }

    internal suspend fun executeMagicColumnNode(
        node: DeclaredMagicColumnNode,
        sourceTable: Table,
        nodeTable: Table,
        db: Database,
        sourceFields: List<CompiledField>,
    ) {
        // Only source fields that the node lists as inputs are handed to the prompt processor. The
        // full source field list still shapes each inserted row.
        val usedFieldNames = node.inputColumns().toSet()
        val rawExpression = node.prompt.rawExpression
        val list = sourceFields.filter { usedFieldNames.contains(it.name) }
        val type = node.outputField.type
        val id = node.apiKey.id
        val config = node.requestDescriptor.convertRequestDescriptorToAIRequestConfig()

        val rowProcessor = GPTRowProcessor(
            prompt = rawExpression,
            usedFields = list,
            gptManager = this.gptManager,
            fieldType = type,
            apiKeyId = id,
            requestConfig = config
        )

        val sourceFieldsNames = sourceFields.map { it.name }

        // The status argument is ignored here, so magic column rows never get a status column.
        val processResultBeforeInsert: (List<Any?>, Boolean, Any?, String) -> List<Any?> =
            { sourceRow, shouldRun, result, _ ->
                unnestApiResultJsonFields(
                    result = result,
                    shouldRun = shouldRun,
                    unnestFields = node.unnestFields,
                    sourceColumns = sourceFieldsNames,
                    sourceRow = sourceRow,
                    saveJson = node.saveRawResponse,
                    useRawResult = node.useRawResult()
                )
            }

        runExternalCalls(
            node = node,
            sourceTable = sourceTable,
            nodeTable = nodeTable,
            db = db,
            sourceFields = sourceFields,
            processResultBeforeInsert  = processResultBeforeInsert,
            rowProcessor = rowProcessor
        )
    }

    /**
     * Shared driver for the row-by-row external calls. It sets up progress and the dictionary,
     * then loops: read a chunk of source rows in a retried transaction, process it, and check the
     * stop conditions. Afterwards it saves the updated mapping and marks progress finished. Those
     * two steps run even when the loop ends early or fails, and the stored failure is rethrown at
     * the end.
     */
    private suspend fun runExternalCalls(
        node: DeclaredExternalCallsNode,
        sourceTable: Table,
        nodeTable: Table,
        db: Database,
        sourceFields: List<CompiledField>,
        processResultBeforeInsert: (List<Any?>, Boolean, Any?, String) -> List<Any?> = { row, _, output, _ -> row + output },
        rowProcessor: RowProcessor
    ) {
        // Only enrichment nodes filter by a column. Its position in sourceFields is passed on, and
        // -1 means no filter or a column that was not found.
        val indexToFilterBy = when(node) {
            is DeclaredEnrichmentNode -> sourceFields.indexOfFirst { it.name == node.filterBy.name }
            else -> -1
        }
        val totalRequests = DBRuntimeExecutor.externalCallsRowsCount(db, sourceTable)

        // An empty source table returns before any progress state is set or the dictionary is
        // touched.
        if(totalRequests == 0L) return

        val declaration = node.declaration
        val totalRequestsInt = totalRequests.toInt()

        jobRunStatesManager.setJobRunExternalStateProgress(
            BatchTaskProgressState.start(
                resultSize = 0,
                externalCallsCount = 0,
                totalExternalCallsCount = totalRequestsInt
            ),
            declaration.name,
            (declaration as? EnrichmentProvidingNode)?.enrichmentProvider?.id
        )

        var currentRunTime = Duration.ZERO
        val externalCallsCount = AtomicReference<Long?>(0L)
        var loopIteration = 0

        val nodeId = node.id
        val columns = node.inputColumns().toTypedArray()

        // Cleanup starts from an empty dictionary for this node's input columns. Otherwise
        // previously cached mappings are reused.
        val nodeDictionary = if (node.cleanupNodeDictionary) {
            NodeDictionary(
                nodeId,
                columns
            )
        } else {
            memoryProvider.getDictionaryOrEmpty(
                nodeId,
                node.inputColumns()
            )
        }

        val runtimeCallsExecutor = RuntimeExternalCallsExecutor(
            lifetime = lifetime,
            jobRunId = jobRunId,
            totalRequests = totalRequests,
            indexToFilterBy = indexToFilterBy,
            node = node,
            dictionary = nodeDictionary,
            db = db,
            nodeTable = nodeTable,
            jobRunStatesManager = jobRunStatesManager,
            sourceFields = sourceFields,
            processResultBeforeInsert = processResultBeforeInsert,
            rowProcessor = rowProcessor
        )

        var exception: Throwable? = null

        try {

            // The loop stops when the lifetime ends, when the projected time would exceed the job
            // run timeout, when the design time limit is reached, or once the rows read reach the
            // table's row count.
            do {
                if (lifetime.isNotAlive) {
                    logger.error { "Lifetime(${jobRunId.display()}) is not alive, external calls execution was stopped" }
                    break
                }

                // The transaction is retried up to three times unless it failed on a batch update
                val transactionName = "externalCallsRowsToProcess"
                val repetitions = AtomicReference<Int?>(0)
                var savedException: Exception?
                var chunkedRows: List<ResultRow>
                while (true) {
                    val transactionResult: Pair<Any?, Exception?> = withContext(
                        NonCancellable,
                        RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure(
                            transactionName, repetitions, db, null, true, false, sourceTable, externalCallsCount
                        )
                    )
                    val transactionException = transactionResult.second
                    if (transactionException == null) {
                        @Suppress("UNCHECKED_CAST")
                        chunkedRows = transactionResult.first as List<ResultRow>
                        break
                    }
                    savedException = transactionException
                    if (transactionException.cause !is BatchUpdateException) {
                        repetitions.set(repetitions.get()!! + 1)
                        if (repetitions.get()!! < 3) continue
                    }
                    transactionLogger.error(
                        savedException,
                        RuntimeExternalCallsProcessorRunExternalCallsInlinedTransactionDefaultClosure2(transactionName, repetitions)
                    )
                    // The also block records the exception before it is thrown. The
                    // IllegalStateException handler below only logs it, but because it is stored
                    // here it is still rethrown after progress and memory are saved.
                    throw IllegalStateException(
                        "SQLTransaction(" + transactionName + ") failed " + (repetitions.get()!! + 1) + " times without success, abort",
                        savedException
                    ).also { exception = it }
                }
                // The count grows by rows read, before they are processed. It drives the loop
                // exit, the design time limit, and the final resultSize, so it counts rows fetched
                // rather than rows that succeeded.
                externalCallsCount.set(externalCallsCount.get()!! + chunkedRows.size)

                val duration = measureTime {
                    // loopIteration tells the executor which chunk of the run this is, starting at
                    // 0.
                    runtimeCallsExecutor.externalCallsChunk(
                        chunkedRows,
                        loopIteration,
                        DEFAULT_CHUNK_SIZE
                    )
                }

                currentRunTime += duration

                loopIteration++

                if (currentRunTime.isTimeout(loopIteration)) break

                if (externalCallsCount.get()!! >= designTimeLimit) {
                    logger.info { "Design time limit reached, external calls execution was stopped" }
                    break
                }
            } while (externalCallsCount.get()!! < totalRequests)
        } catch(e: IllegalStateException) {
            logger.info { "Run external calls execution was stopped: ${e.message}" }
        } catch (e: Throwable) {
            exception = e
        }

        // Whatever mapping the executor gathered, even from a partial run, replaces the node's
        // stored mapping in memory. An empty result leaves memory untouched.
        val updatedMapping = runtimeCallsExecutor.getUpdatedMapping()
        if (updatedMapping.isNotEmpty()) {
            memoryProvider.updateMemory(
                nodeDictionary.copy(
                    mapping = updatedMapping
                )
            )
        }

        jobRunStatesManager.setJobRunExternalStateProgress(
            BatchTaskProgressState.finish(
                resultSize = externalCallsCount.get()!!.toInt(),
                totalExternalCallsCount = totalRequestsInt
            ),
            declaration.name,
            (declaration as? EnrichmentProvidingNode)?.enrichmentProvider?.id
        )

        exception?.let { throw it }
    }

    /**
     * Projects whether one more chunk fits. Elapsed time, plus the average chunk time, plus the
     * sync server connection timeout, is compared against the job run timeout. Example: 40s over 4
     * chunks gives a 10s average, so it checks whether 50s plus the connection timeout exceeds the
     * limit. iteration is at least 1 here because the counter is incremented first.
     */
    private fun Duration.isTimeout(iteration: Int): Boolean {
        val avgDuration = this / iteration

        return (this + avgDuration + GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT) > GarrovioJobRunTimeouts.JOB_RUN_TIMEOUT
    }

}
