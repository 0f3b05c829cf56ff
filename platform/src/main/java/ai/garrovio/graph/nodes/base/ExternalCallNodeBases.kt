package ai.garrovio.graph.nodes.base

import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.CellView
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.EnrichmentProviderReference
import ai.garrovio.graph.nodes.EnrichmentQueryParameterDeclaration
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.graph.nodes.dictionary.ProcessingRow
import ai.garrovio.graph.nodes.dictionary.filterValueIsEmpty
import ai.garrovio.types.api.external.AllAtOnce
import ai.garrovio.types.api.external.MetaOnly
import ai.garrovio.types.api.external.NextSeveralRows
import ai.garrovio.types.api.external.PreviewRows
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.identifiers.NodeId

/**
 * A node whose rows get their values from external calls (AI, enrichment, API), kept in the node's
 * dictionary so that a row is not asked twice. [lastRow] is the last input row done when rows are done a
 * few at a time; with [cleanupNodeDictionary] job runs make the calls anew instead of reading the dictionary.
 */
interface DictionaryProvidingNode {
    val id: NodeId
    val lastRow: Int
    val cleanupNodeDictionary: Boolean

    /** The node with [lastRow] set. */
    fun withLastRow(lastRow: Int): Node

    /** Sets the node's last row done to [lastRow], on the node as it is when the change is made. */
    fun updateLastRow(lastRow: Int): (GraphTransaction) -> Unit = { transaction ->
        transaction.modifyNode(id) { node -> (node as? DictionaryProvidingNode)?.withLastRow(lastRow) ?: node }
    }

    /**
     * The rows of [tableData] (the rows of the node's input, [parentGraphNode]) that calls are to be made
     * for in [mode]: each with the values of the columns the calls read, once per set of values, leaving
     * out the rows [dictionary] already has a result for and, for an enrichment node, the rows whose
     * filter column is not empty (a row whose call failed is asked again). [PreviewRows] takes the rows among the first ones, [NextSeveralRows]
     * those after [lastRow].
     */
    fun prepareDataForExternalCalls(
        declaredNode: DeclaredExternalCallsNode,
        parentGraphNode: CompiledNode,
        tableData: CellView,
        dictionary: NodeDictionary,
        mode: UpdateMode,
    ): DataForExternalCalls {
        val usedFields = declaredNode.inputFields
        // A column is found by id, then by name, then through the parent's preview field of that
        // name; when none matches, its values are null in every row.
        val columns = usedFields.map { field ->
            tableData.colById(field.id) ?: tableData.cols.firstOrNull { it.name == field.name }
                ?: parentGraphNode.previewFields.firstOrNull { it.name == field.name }?.let { tableData.colById(it.id) }
        }
        // A blank filter name means no filter.
        val filterColumn = (declaredNode as? DeclaredEnrichmentNode)?.filterBy?.takeIf { it.name.isNotEmpty() }
            ?.let { filter -> tableData.cols.firstOrNull { it.name == filter.name } }
        // The dictionary's results count only while it was made from the same input columns;
        // otherwise every row is asked again.
        val done = if (dictionary.isUpToDate(declaredNode.inputColumns())) {
            // A result with a value, or with a status that would not change, is done; other
            // failures are asked again.
            dictionary.mapping.filter { it.outputValue.isNotEmpty() || it.status in finalStatuses }
                .mapTo(HashSet()) { it.inputValues.asList() }
        } else emptySet()
        val seen = HashSet<List<String>>()
        val candidates = (0 until tableData.rowsCount).mapNotNull { index ->
            val values = columns.map { it?.values?.getOrNull(index) }
            val key = values.zip(usedFields) { value, field -> value.asStringWithFieldType(field.type) }
            val filtered = filterColumn != null && !filterColumn.values.getOrNull(index).filterValueIsEmpty()
            val beforeBatch = mode is NextSeveralRows && index <= lastRow
            // The conditions short-circuit, so only a row kept by all the others marks its values
            // as seen: the first such row of a set of values is asked, later ones with the same
            // values are not.
            if (beforeBatch || filtered || key in done || !seen.add(key)) null else ProcessingRow(index, values)
        }
        // PreviewRows keeps candidates by index, not by count: with rowsAmount 10 and 3 of rows
        // 0-9 done, 7 calls are made. NextSeveralRows counts candidates: with lastRow 19 and
        // rowsAmount 10 it takes the first 10 from row 20 on, which may reach past row 29.
        val selected = when (mode) {
            is AllAtOnce -> candidates
            is PreviewRows -> candidates.filter { it.id < mode.rowsAmount }
            is NextSeveralRows -> candidates.filter { it.id > lastRow }.take(mode.rowsAmount)
            is MetaOnly -> emptyList()
        }
        return DataForExternalCalls(selected, tableData.rowsCount, usedFields, mode is AllAtOnce)
    }
}

/** The statuses of results without a value that are final: asking again would give the same. */
private val finalStatuses = setOf(EnrichmentResponseStatus.EmptyInput.text, EnrichmentResponseStatus.NotFound.text)

/** A node calling a query of an enrichment provider with a key of the user, with the query's [queryParameters] set up. */
interface EnrichmentProvidingNode {
    val enrichmentProvider: EnrichmentProviderReference
    val apiKey: EnrichmentApiKeyDescriptor
    val queryParameters: List<EnrichmentQueryParameterDeclaration>
}
