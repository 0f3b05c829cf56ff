/*
 * Converts a fetched table into raw column data for one node, either as a partial conversion
 * limited to the preview fields or as a full conversion. If the partial conversion throws, it
 * reloads the whole table through the loader and converts that instead. Non-empty results from a
 * non-partial run are stored in the loader's raw cache under the fetch id.
 */
package ai.garrovio.backend.dataflow.processing.design.table

import ai.garrovio.backend.dataflow.processing.design.partial.TableDataPartialCacheState
import ai.garrovio.backend.dataflow.processing.design.partial.tableDataToRaw
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.CoroutineScope

internal class DesignTableLoaderBuildTableDataRawClosure2(
    private val table: TableData,
    private val usePartial: Boolean,
    private val nodeId: NodeId,
    private val tableDataCacheState: TableDataPartialCacheState,
    private val loader: DesignTableLoader,
    private val previewFields: List<FieldInfo>,
    private val declaredNode: CompiledNode,
    private val nodeSorts: Collection<CompiledSortBy>,
    private val fetchId: FetchId
) : suspend (CoroutineScope) -> TableDataRaw {
    /**
     * The partial path runs only when the table has a fetch id and partial use is requested; a
     * table with a null fetchId is converted in full even when usePartial is true.
     */
    override suspend fun invoke(scope: CoroutineScope): TableDataRaw =
        if (table.fetchId != null && usePartial) {
            try {
                tableDataToRaw(
                    nodeId = nodeId,
                    tableData = table,
                    tableDataPartialCacheState = tableDataCacheState,
                    tableColumnsRawCache = loader.tableColumnsRawCache,
                    fields = previewFields
                )
            } catch (exception: Exception) {
                // Partial conversion failed, fall back to loading the full table
                DesignTableLoader.logger.error { "Error while fetching table partial rows: ${exception.message} Try full fetch" }
                // Forcing usePartial to false makes the loader fetch the full table instead of
                // retrying the partial path.
                val fullTable = loader.loadTableData(
                    usePartial = false,
                    previewFields = previewFields,
                    nodeId = nodeId,
                    declaredNode = declaredNode,
                    nodeSorts = nodeSorts,
                    fetchId = fetchId,
                    tableDataCacheState = tableDataCacheState
                )
                // Unlike the partial call above, previewFields are not passed here.
                tableDataToRaw(
                    nodeId = nodeId,
                    tableData = fullTable,
                    tableDataPartialCacheState = tableDataCacheState,
                    tableColumnsRawCache = loader.tableColumnsRawCache
                )
            }
        } else {
            // After either branch, an empty result is only logged. A non-empty result is cached
            // only when usePartial is false, so output from the fallback reload is never cached
            // because usePartial is still true there.
            tableDataToRaw(
                nodeId = nodeId,
                tableData = table,
                tableDataPartialCacheState = tableDataCacheState,
                tableColumnsRawCache = loader.tableColumnsRawCache
            )
        }.also { rawData ->
            if (rawData.isEmpty()) DesignTableLoader.logger.info { "Empty table data with $fetchId $nodeId was fetched" }
            else if (!usePartial) loader.tableDataRawCache.put(fetchId, rawData)
        }
}
