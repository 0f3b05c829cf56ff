/*
 * Collects table data for the source nodes of the non-manual enrichment query parameters, then
 * pulls the named column's values out of that data into a map keyed by node and column. Call
 * getQueryTableData first and pass its list to getColumnsData. Both methods skip manual parameters
 * in the same way, so every table the second method looks up was fetched by the first. Within one
 * call, the private helper fetches each source node only once.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.update.getTableData
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.types.identifiers.NodeColumnKey
import ai.garrovio.types.identifiers.NodeId

object EnrichmentExternalApiDataUtils {
    suspend fun getQueryTableData(
        queries: DesignRunQueryManager,
        queryParameters: List<DeclaredEnrichmentQueryParameter>
    ): List<TableData> {
        // The cache lives only for this call, so separate calls fetch the same node again.
        val tableDataStore = mutableMapOf<NodeId, TableData>()
        val tableData = mutableListOf<TableData>()
        val queryParametersNotStatic = queryParameters.filterNot { it.isManual }

        // The destructuring is positional, so the second component is the parameter source;
        // requireNotNull throws IllegalArgumentException when a non-manual parameter has none.
        queryParametersNotStatic.forEach { (_, parameterSource, _) ->
            val sourceNodeId = requireNotNull(parameterSource).referenceId
            // If two parameters share a source node, the same TableData is appended twice, and the
            // list keeps parameter order.
            tableData.add(getTableData(queries, tableDataStore, sourceNodeId))
        }

        return tableData
    }

    fun getColumnsData(
        queryParameters: List<DeclaredEnrichmentQueryParameter>,
        tableDataList: List<TableData>
    ): Map<NodeColumnKey, List<Any?>> {
        val queryColumns: MutableMap<NodeColumnKey, List<Any?>> = mutableMapOf()
        val queryParametersNotStatic = queryParameters.filterNot { it.isManual }

        queryParametersNotStatic.forEach {
            val (_, parameterSource, parameterColumn) = it
            requireNotNull(parameterSource)
            requireNotNull(parameterColumn)
            val sourceNodeId = parameterSource.referenceId
            // Duplicate entries for one node are harmless here, because the first match is used.
            val data = tableDataList.firstOrNull { td -> td.nodeId == sourceNodeId }
            val columnDto =
                data?.previewCols?.firstOrNull { c -> c.fieldInfo.name == parameterColumn.name }

            // A missing table, missing column or null value list yields an empty list rather than
            // an error, so the key is still written.
            val columnValues = columnDto?.values ?: listOf()
            // Two parameters naming the same node and column write the same key, and the later one
            // wins.
            queryColumns[NodeColumnKey(sourceNodeId, parameterColumn.name)] = columnValues
        }

        return queryColumns
    }

    // Each source node's table data is fetched once and reused from the store
    private suspend fun getTableData(
        queries: DesignRunQueryManager,
        tableDataStore: MutableMap<NodeId, TableData>,
        sourceNodeId: NodeId
    ): TableData {
        var tableData = tableDataStore[sourceNodeId]
        if (tableData == null) {
            tableData = queries.getTableData(sourceNodeId)
            tableDataStore[sourceNodeId] = tableData
        }
        return tableData
    }
}
