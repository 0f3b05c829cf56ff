/*
 * Reads one data cell of a result row by shifting the caller's zero-based index past the leading
 * meta columns.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.ResultRow

internal class DBDesignExecutorLoadRowsToTableBuilderClosure3x1x1x1(
    private val row: ResultRow,
    private val metaColumnsSize: Int,
) : (Int) -> Any? {
    /**
     * With metaColumnsSize 2, index 0 reads row position 2.
     */
    override fun invoke(columnIndex: Int): Any? =
        DBDesignExecutor.getCellValue(row, columnIndex + metaColumnsSize)
}
