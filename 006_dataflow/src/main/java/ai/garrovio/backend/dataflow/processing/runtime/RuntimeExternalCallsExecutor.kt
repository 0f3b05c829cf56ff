/*
 * Runs an external-call node over chunks of source rows, taking each row's output either from a
 * dictionary of earlier results keyed by the row's dictionary-column values or from the row
 * processor, then inserting the processed rows into the node table. The dictionary is parsed into
 * an in-memory map on first use, and new request results go into that same map. Later rows with
 * the same key reuse them, and getUpdatedMapping exports the grown map as dictionary entries. The
 * lazy values use LazyThreadSafetyMode.NONE and the cache is a plain LinkedHashMap, so calls on
 * one instance are expected to run one at a time.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.db.DBRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.graph.node.Node
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.external.calls.processors.row.GPTRowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.EnrichmentProvidingNode
import ai.garrovio.graph.nodes.dictionary.ResultWithStatus
import ai.garrovio.graph.nodes.dictionary.filterValueIsEmpty
import ai.garrovio.graph.nodes.dictionary.getOutputValueFromDictionaryWithInputString
import ai.garrovio.graph.nodes.dictionary.stringJsonPredicate
import ai.garrovio.tools.datetime.Formats
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isNotAlive
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.BooleanConstants
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor

/**
 * A negative indexToFilterBy means no source column decides whether a request runs;
 * processResultBeforeInsert builds the row that is actually inserted from the source row and the
 * resolved value and status.
 */
class RuntimeExternalCallsExecutor(
    private val lifetime: Lifetime,
    private val jobRunId: JobRunId,
    private val totalRequests: Long,
    private val indexToFilterBy: Int,
    private val node: DeclaredExternalCallsNode,
    private val dictionary: NodeDictionary,
    private val db: Database,
    private val nodeTable: Table,
    private val jobRunStatesManager: JobRunStatesManager,
    sourceFields: List<CompiledField>,
    private val processResultBeforeInsert: (
        List<Any?>,
        shouldRunRequest: Boolean,
        value: Any?,
        status: String
    ) -> List<Any?>,
    private val rowProcessor: RowProcessor,
) {
    /**
     * Progress is reported every 5% of totalRequests, clamped to 10..100 rows; e.g. 1000 requests
     * gives 50, 100 gives 5 raised to 10, 10000 gives 500 cut to 100. The lower bound keeps the
     * modulo divisor non-zero even when totalRequests is 0.
     */
    private val logChunkSize: Int =
        minOf(
            maxOf(floor(totalRequests * 0.05).toInt(), DEFAULT_MIN_LOG_CHUNK_SIZE),
            DEFAULT_LOG_CHUNK_SIZE
        )

    private val outFieldType = node.outputField.type

    /**
     * Dictionary and processor outputs arrive as strings and are turned into values of the output
     * field type; Time is pinned to a UTC offset and DateTime to the UTC zone. A malformed number,
     * boolean or date throws, which stops the chunk being processed.
     */
    private val valueParser: (String) -> Any = when (outFieldType) {
        PrimitiveType.Boolean -> { o: String -> BooleanConstants.parseBooleanOrNull(o) ?: error("Not a boolean: $o") }
        PrimitiveType.Integer -> { o: String -> o.trim().toLong() }
        PrimitiveType.Float -> { o: String -> o.trim().toDouble() }
        PrimitiveType.Date -> { o: String -> LocalDate.parse(o, DateFormater) }
        PrimitiveType.Time -> { o: String -> LocalTime.parse(o, TimeFormater).atOffset(ZoneOffset.UTC) }
        PrimitiveType.DateTime -> { o: String -> LocalDateTime.parse(o, DateTimeFormater).atZone(ZoneOffset.UTC) }
        else -> { o: String -> o }
    }

    // map the dictionary entries to get a mapping from InputValues to the result
    // ensures exactly one row per inputValues key
    // we keep the original list of inputValues to return it in the end
    private val nonEmptyEntries: LinkedHashMap<List<String>, ResultWithStatus> by lazy(LazyThreadSafetyMode.NONE) {
        val mapping = dictionary.mapping
        // Entries with an empty output are left out, so rows with those keys miss the lookup and
        // are requested again; if keys repeat, the last entry wins.
        mapping.filterNot { entry -> entry.outputValue.isEmpty() }
            .associateTo(LinkedHashMap(mapping.size)) { (inputValues, output, status) ->
                inputValues.asList() to ResultWithStatus(valueParser(output), status)
            }
    }

    // whether any input value stored in the dictionary is JSON
    private val dictionaryInputValuesContainsJson: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        dictionary.mapping.any { (inputValue) -> inputValue.any(stringJsonPredicate) }
    }

    // dictionary column name -> position of the column in the dictionary
    private val dictionaryEntryIndexes = dictionary.columns.withIndex().associate { (index, value) -> value to index }

    // source fields present in the dictionary, paired with their index in the source row
    private val sortedDictionaryFields: List<Pair<Int, CompiledField>> = run {
        // Keeps the source-field order; each pair holds the field's position in the source row so
        // values can be read from raw rows.
        val columns = dictionary.columns.toHashSet()
        sourceFields.mapIndexedNotNull { index, field ->
            if (columns.contains(field.name)) index to field else null
        }
    }

    private suspend fun logProcessedRow(
        apiExecuted: Boolean,
        row: List<Any?>,
        rowIndex: Int,
    ) {
        // Only rows whose global index is a multiple of logChunkSize report progress, e.g. with 50
        // that is rows 0, 50, 100.
        if (rowIndex % logChunkSize == 0) {
            val totalRequestsInt = totalRequests.toInt()
            val declaration: Node = node.declaration
            // The enrichment provider id is sent only when the declaration is an
            // EnrichmentProvidingNode, otherwise null.
            jobRunStatesManager.setJobRunExternalStateProgress(
                BatchTaskProgressState.progress(
                    rowIndex,
                    rowIndex + 1,
                    totalRequestsInt
                ),
                declaration.name,
                (declaration as? EnrichmentProvidingNode)?.enrichmentProvider?.id,
                apiExecuted
            )
        }

        if (!apiExecuted)
            logger.debug { "$node: not requested, got $row from dictionary" }
    }

    /**
     * The global row index assumes every earlier chunk had exactly chunkSize rows, e.g. chunkSize
     * 200, chunk 3, index 5 gives 605. Rows are resolved one after another and the whole chunk is
     * inserted once, after all rows are done.
     */
    suspend fun externalCallsChunk(
        rowsChunk: List<ResultRow>,
        numberOfChunk: Int,
        chunkSize: Int
    ) = rowsChunk
        .map { it.values() }
        .mapIndexed { index, sourceRow ->
            val rowIndex = chunkSize * numberOfChunk + index

            // sorted source fields with value
            val inputValues: List<Pair<Any?, CompiledField>> = sortedDictionaryFields
                .map { (idx, colField) -> sourceRow[idx] to colField }

            // The lookup key follows the dictionary's column order, not the source order, and uses
            // the same string formatting that getUpdatedMapping writes back, so stored and fresh
            // keys compare equal.
            val inputValuesDictionaryKey: List<String> = inputValues
                .sortedBy { (_, colField) -> dictionaryEntryIndexes[colField.name] ?: -1 }
                .map { (value, colField) -> value.asStringJava(colField.type) }

            // look up the value in the dictionary first
            val outputValue = inputValuesDictionaryKey.getOutputValueFromDictionaryWithInputString(
                nonEmptyEntries,
                dictionaryInputValuesContainsJson
            )

            // An out-of-range index yields null rather than throwing.
            val valueToFilterBy = if (indexToFilterBy < 0) null else sourceRow.getOrNull(indexToFilterBy)

            // This flag decides whether request calls the row processor or records an empty-input
            // status without a call.
            val shouldRunRequest = valueToFilterBy.filterValueIsEmpty()

            // the dictionary result in `outputValue` or a new one
            val requested = outputValue ?: request(
                shouldRunRequest, inputValues, sourceRow, rowIndex, inputValuesDictionaryKey,
            )

            val (value, status) = requested

            val row = processResultBeforeInsert(
                sourceRow, shouldRunRequest, value, status
            )

            // Counts as executed whenever the dictionary missed, including rows where no processor
            // call was made.
            val apiExecuted = (outputValue == null)
            logProcessedRow(apiExecuted, row, rowIndex)

            row
        }.run {
            // The chunk's resolved rows are written together, and this insertion is what the
            // function returns.
            DBRuntimeExecutor.externalCallsInsertion(
                db,
                nodeTable,
                this,
                node.id
            )
        }

    /**
     * With the defaults this yields null with an empty status, the shape used when the processor
     * returns nothing.
     */
    fun resultWithStatus(
        result: Any? = null,
        status: String = "",
    ): Pair<Any?, String> = result to status

    private suspend fun request(
        shouldRunRequest: Boolean,
        inputValues: List<Pair<Any?, CompiledField>>,
        sourceRow: List<Any?>,
        rowIndex: Int,
        inputValuesString: List<String>,
    ): ResultWithStatus {
        val emptyInputText = EnrichmentResponseStatus.defaultEmptyInput.text

        val pair = if (shouldRunRequest) {
            // A GPTRowProcessor receives only the dictionary-field values, in source-field order;
            // every other processor receives the full source row.
            val arguments = if (rowProcessor is GPTRowProcessor) {
                inputValues.map { it.first }
            } else {
                sourceRow
            }
            runRequest(rowIndex, arguments)
        } else {
            resultWithStatus(status = emptyInputText)
        }

        val (result, status) = pair
        val resultWithStatus = ResultWithStatus(result, status)

        // Cache only a received result or an empty-input result
        if (result != null || status == emptyInputText)
            nonEmptyEntries[inputValuesString] = resultWithStatus

        return resultWithStatus
    }

    // Runs new request
    private suspend fun runRequest(
        rowIndex: Int,
        sourceRow: List<Any?>
    ): Pair<Any?, String> {
        // Throwing here aborts the whole chunk, so none of its rows are inserted.
        if (lifetime.isNotAlive) {
            error("Lifetime(${jobRunId.display()}) is not alive, can't run external request")
        }

        val result: RowProcessingResult = rowProcessor.processRow(rowIndex, sourceRow, totalRequests.toInt())

        // Only the first entry the processor returns is used; the rest are ignored.
        val dictionaryEntry = result.dictionaryEntries.firstOrNull()

        return when {
            dictionaryEntry != null -> {
                val value = dictionaryEntry.outputValue
                // The literal text "null" becomes a null result, which request then caches only if
                // its status is the empty-input text.
                val parsedValue = if (value == "null") null else valueParser(value)

                resultWithStatus(result = parsedValue, status = dictionaryEntry.status)
            }

            else -> resultWithStatus()
        }
    }

    /**
     * Exports the dictionary entries loaded at start together with every result added since, in
     * insertion order; calling it first forces the dictionary to be parsed.
     */
    fun getUpdatedMapping(): Array<DictionaryEntry> =
        nonEmptyEntries.map { (key, result) ->
            val (output, status) = result
            DictionaryEntry(key.toTypedArray(), output.asStringJava(outFieldType), status)
        }.toTypedArray()


    /*
    *
    * Converting to string because "dictionary" output value is currently a String...
    */
    private fun Any?.asStringJava(type: FieldType): String = when (this) {
        is ZonedDateTime -> this.format(ZonedDateTimeFormater)
        is OffsetTime -> this.format(TimeFormater)
        is LocalDate -> this.format(DateFormater)
        is LocalDateTime -> this.format(DateTimeFormater)
        else -> this.asStringWithFieldType(type)
    }

    private companion object {
        private val logger: KLogger = KotlinLogging.logger {}

        private val ZonedDateTimeFormater = DateTimeFormatter.ofPattern(
            Formats.defaultDateTimeFormat
        )
        private val TimeFormater = DateTimeFormatter.ofPattern(
            Formats.defaultTimeFormat
        )

        private val DateTimeFormater = DateTimeFormatter.ofPattern(
            Formats.defaultDateTimeFormat
        )

        private val DateFormater = DateTimeFormatter.ofPattern(
            Formats.defaultDateFormat
        )

        /**
         * Upper and lower bounds for logChunkSize.
         */
        private const val DEFAULT_LOG_CHUNK_SIZE = 100
        private const val DEFAULT_MIN_LOG_CHUNK_SIZE = 10
    }
}
