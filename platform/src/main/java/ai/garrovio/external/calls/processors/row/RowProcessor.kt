package ai.garrovio.external.calls.processors.row

import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

/** The results of the calls for a row, as dictionary entries, and how many elements the calls have given so far ([totalElements]). */
data class RowProcessingResult(
    val dictionaryEntries: List<DictionaryEntry>,
    val totalElements: Int = dictionaryEntries.size,
)

/** Makes the external call of a row. */
interface RowProcessor {
    /** The result for the row [rowIndex] (of [totalRows]) whose values are [row]. */
    suspend fun processRow(rowIndex: Int, row: List<Any?>, totalRows: Int): RowProcessingResult
}

/** Makes the calls of a row that give results step by step (a search giving its rows). */
interface RowFlowProcessor : RowProcessor {
    fun processRows(rowIndex: Int, row: List<Any?>, totalRows: Int): Flow<RowProcessingResult>

    override suspend fun processRow(rowIndex: Int, row: List<Any?>, totalRows: Int): RowProcessingResult {
        val results = processRows(rowIndex, row, totalRows).toList()
        return RowProcessingResult(results.flatMap { it.dictionaryEntries }, results.lastOrNull()?.totalElements ?: 0)
    }
}

/** The values of [keyFields] in [row] (whose values are those of [rowFields]), as a dictionary keeps them. */
internal fun dictionaryKey(keyFields: List<CompiledField>, rowFields: List<CompiledField>, row: List<Any?>): Array<String> =
    keyFields.map { field ->
        val index = rowFields.indexOfFirst { it.name == field.name }
        row.getOrNull(index).asStringWithFieldType(field.type)
    }.toTypedArray()
