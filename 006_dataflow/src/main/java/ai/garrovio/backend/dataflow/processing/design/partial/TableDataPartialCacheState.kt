/*
 * Keeps the encoded columns of the most recent full conversion so that later partial conversions
 * can reuse them. resetState registers a key for each column that is not preview-only, indexed by
 * field id, and clears the stored columns. setCachedColumn then stores each encoded column and
 * records its value count. getCachedColumn returns a stored column only while its key size matches
 * that count.
 */
package ai.garrovio.backend.dataflow.processing.design.partial

import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableColumnKeyCache
import ai.garrovio.core.table.TableColumnRaw
import ai.garrovio.types.identifiers.NodeId

import kotlin.time.Duration

/**
 * Cache entry for columns
 */
data class TableDataPartialCacheState(
    private var currentNodeId: NodeId? = null,
    private var currentColumnTableKeys: Map<String, TableColumnKeyCache> = mutableMapOf(),
    private var tableCurrentColumnsRawCache: MutableMap<TableColumnKeyCache, TableColumnRaw> = mutableMapOf(),
    private var rowSize: Int = 0,
) {
    private var time = Duration.ZERO
    private var currentTime = Duration.ZERO
    private var repeats = 0

    /**
     * Fails in two cases: the key's size differs from the stored row count, or nothing is stored
     * under the key. For example, a rowSize of 100 with a key.size of 80 raises the size error
     * before any lookup.
     */
    fun getCachedColumn(key: TableColumnKeyCache): TableColumnRaw {
        return if (key.size == rowSize) {
            requireNotNull(tableCurrentColumnsRawCache[key]) { "Cached TableDataColumn($key) not found" }
        } else error("Cached TableDataColumn($key) size is not equal to row size")
    }

    fun setCachedColumn(col: TableColumn, columnRaw: TableColumnRaw) {
        tableCurrentColumnsRawCache[TableColumnKeyCache(col)] = columnRaw
        // Each call overwrites rowSize, so it always reflects the value count of the most recently
        // stored column.
        rowSize = col.values.size
    }

    fun getRowCount(): Int {
        return rowSize
    }

    fun getCachedColumnKey(fieldId: String): TableColumnKeyCache? {
        return currentColumnTableKeys[fieldId]
    }

    /**
     * Keys are rebuilt from the given columns while the stored raw columns are emptied. Until
     * setCachedColumn runs again, getCachedColumn fails for every key.
     */
    fun resetState(previewFields: List<TableColumn>) {
        currentColumnTableKeys = previewFields
            .filterNot { it.fieldInfo.isPreviewOnly }
            .associate { it.id to TableColumnKeyCache(it) }
        rowSize = 0
        tableCurrentColumnsRawCache = mutableMapOf()
        time = Duration.ZERO
        currentTime = Duration.ZERO
        repeats = 0
    }
}
