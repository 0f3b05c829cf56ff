/*
 * Encodes table columns to CBOR bytes and assembles a TableDataRaw holding either every preview
 * column or only the requested fields. A full build reads from or fills the shared column cache
 * and records each column in the partial cache state. A partial build encodes requested fields
 * still present in the table. For a field that is absent, it falls back to the column stored in
 * the state, with its data emptied. A partial build for an absent field therefore needs an earlier
 * full build that stored that field. Both paths log a warning when encoding takes longer than 300
 * ms.
 */
package ai.garrovio.backend.dataflow.processing.design.partial

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.introspection.field.FieldInfoBuilder
import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableColumnKeyCache
import ai.garrovio.core.table.TableColumnRaw
import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.tools.tools.tryPut
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

import kotlinx.serialization.cbor.Cbor

private val logger = KotlinLogging.logger { }

/**
 * Byte count of a single encoded column above which an info message is logged. The log divides by
 * 1024 twice, so 10,000,001 bytes is reported as 9 mb.
 */
private const val DATA_SIZE_THRESHOLD = 10_000_000
/**
 * Converts [TableData] to [TableDataRaw]
 * @param nodeId node id
 * @param tableData table data
 * @param tableDataPartialCacheState cache state for improving partial fetch
 * @param tableColumnsRawCache cache for columns
 * @param fields required columns to transfer, if it is empty then transform whole data
 */
fun tableDataToRaw(
    nodeId: NodeId,
    tableData: TableData,
    tableDataPartialCacheState: TableDataPartialCacheState,
    tableColumnsRawCache: Cache<in TableColumnKeyCache, TableColumnRaw>,
    fields: List<FieldInfo> = emptyList(),
): TableDataRaw {
    // An empty field list selects the full path, which covers all preview columns, including
    // preview-only ones.
    val columns = if (fields.isNotEmpty()) {
        buildPartialFields(tableData, fields, tableColumnsRawCache, tableDataPartialCacheState)
    } else {
        buildAllFields(tableData, tableData.previewCols, tableColumnsRawCache, tableDataPartialCacheState)
    }
    return TableDataRaw(
        fetchId = tableData.fetchId,
        nodeId = nodeId,
        originalRows = tableData.originalRows,
        previewRows = tableData.previewRows,
        previewCols = columns
    )
}


private fun buildAllFields(
    tableData: TableData,
    fields: List<TableColumn>,
    tableColumnsRawCache: Cache<in TableColumnKeyCache, TableColumnRaw>,
    tableDataPartialCacheState: TableDataPartialCacheState
): List<TableColumnRaw> {
    val durationLimit = 300.milliseconds
    val (columns, duration) = measureTimedValue {
        fields.map { col ->
            val colKey = TableColumnKeyCache(col)
            // On a miss, the column is encoded and offered to the shared cache. The state is
            // updated on hits and misses alike, so later partial fetches can find the column.
            val raw = tableColumnsRawCache.get(colKey) ?: tableColumnToRaw(col).also {
                tableColumnsRawCache.tryPut(colKey, it)
            }
            tableDataPartialCacheState.setCachedColumn(col, raw)
            // Encoded columns carry empty field info, so each result gets its column's actual
            // field info attached here.
            raw.withFieldInfo(col.fieldInfo)
        }
    }
    if (duration > durationLimit) {
        logger.warn { "Encode table columns(fetchId=${tableData.fetchId}): $duration" }
    }
    return columns
}

private fun buildPartialFields(
    tableData: TableData,
    fields: List<FieldInfo>,
    tableColumnsRawCache: Cache<in TableColumnKeyCache, TableColumnRaw>,
    tableDataPartialCacheState: TableDataPartialCacheState
): List<TableColumnRaw> {
    val durationLimit = 300.milliseconds
    val (columns, duration) = measureTimedValue {
        // Preview-only columns are skipped, matching the keys that resetState registers.
        val tableFields = tableData.previewCols.filterNot { it.fieldInfo.isPreviewOnly }
        fields.map {
            val col = tableFields.find { ti -> ti.fieldInfo.id == it.id }
            val raw: TableColumnRaw = if (col != null) {
                // Unlike the full path, this neither writes to the shared cache nor updates the
                // state.
                tableColumnsRawCache.get(TableColumnKeyCache(col)) ?: tableColumnToRaw(col)
            } else {
                val tableCol = tableDataPartialCacheState.getCachedColumnKey(it.id)
                    ?: error("Column for filed ${it.name} not found, try to full fetch")
                // Data is replaced with an empty array, so only metadata such as size and hash is
                // sent. This fails if the state's row count differs from the stored key's size.
                tableDataPartialCacheState.getCachedColumn(tableCol).copy(
                    data = byteArrayOf()
                )
            }
            raw.withFieldInfo(it)
        }

    }
    if (duration > durationLimit) {
        logger.warn { "Encode partial table columns(fetchId=${tableData.fetchId}): $duration" }
    }
    return columns
}

private fun tableColumnToRaw(tableColumn: TableColumn): TableColumnRaw {
    // Encoding with empty field info keeps field metadata out of the bytes. Callers reattach it
    // with withFieldInfo.
    val columnBytes = Cbor.encodeToByteArray(TableColumn.serializer(), tableColumn.withFieldInfo(FieldInfoBuilder.empty))
    if (columnBytes.size > DATA_SIZE_THRESHOLD) {
        logger.info {
            "Encoded TableColumn(${tableColumn.fieldInfo.name}) size is about ${columnBytes.size / 1024 / 1024} mb, it can cause the app to freeze on the frontend side"
        }
    }
    // size is the column's value count, which getCachedColumn compares with the state's row count.
    return TableColumnRaw(
        data = columnBytes,
        fieldInfo = FieldInfoBuilder.empty,
        dataHash = tableColumn.dataHash,
        size = tableColumn.values.size
    )
}
