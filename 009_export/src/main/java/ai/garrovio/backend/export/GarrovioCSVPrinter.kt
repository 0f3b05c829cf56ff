/*
 * Writes table cells as CSV into an in-memory kotlinx.io Buffer, using ';' as delimiter, '"' for
 * quoting and '\' for escaping. writeToCsv opens a writer through withCsvPrinter, writes the names
 * of the preview columns as headers and then one row per provided cell row. The writer is flushed
 * and closed before the buffer is returned.
 */
package ai.garrovio.backend.export

import ai.garrovio.core.table.CellView
import ai.garrovio.core.table.CellViewFormatter
import ai.garrovio.core.table.TableData
import ai.garrovio.dataSources.csv.writer.CsvWriter
import ai.garrovio.dataSources.csv.writer.CsvWriterConfig
import ai.garrovio.dataSources.csv.writer.UnivocityCsvWriter
import kotlinx.io.Buffer
import kotlinx.io.asOutputStream

object GarrovioCSVPrinter {
    val csvWriterConfig: CsvWriterConfig =
        CsvWriterConfig(
            delimiter = ';',
            quoteCharacter = '\"',
            escapeCharacter = '\\'
        )

    fun withCsvPrinter(body: (CsvWriter) -> Unit): Buffer {
        val buffer = Buffer()
        val writer = UnivocityCsvWriter.create(buffer.asOutputStream(), csvWriterConfig)
        body(writer)
        // Flushing before close makes sure rows held in the writer reach the buffer before it is
        // returned.
        writer.flush()
        writer.close()
        return buffer
    }

    fun writeToCsv(table: TableData): Buffer {
        return withCsvPrinter { csvWriter ->
            val headers = table.previewCols.map { it.fieldInfo.name }
            writeCsvHeaders(headers, csvWriter)
            writeCsvData(table, csvWriter)
        }
    }
    
    fun writeCsvHeaders(headers: List<String>, csvWriter: CsvWriter) {
        csvWriter.writeHeaders(headers)
    }

    fun writeCsvData(table: TableData, csvPrinter: CsvWriter) {
        val cells = table.providedCells
        // With zero rows maxRow is -1, so 0..-1 is empty and only the headers get written.
        val maxRow = (cells.rowsCount - 1)
        val maxCol = (cells.colsCount - 1)
        for (rowIdx in 0..maxRow) {
            val row: List<String> = (0..maxCol).map { colIdx -> exportToString(cells, rowIdx, colIdx) }
            csvPrinter.writeRow(row)
        }
    }

    /**
     * Writes only the listed columns, in array order: indexes [2, 0] put column 2 first, then
     * column 0.
     */
    fun writeCsvData(cellView: CellView, usedColumnsIndexes: Array<Int>, csvPrinter: CsvWriter) {
        val maxRow = (cellView.rowsCount - 1)
        for (rowIdx in 0..maxRow) {
            val row: List<String> = usedColumnsIndexes.map { colIdx -> exportToString(cellView, rowIdx, colIdx) }
            csvPrinter.writeRow(row)
        }
    }

    private fun exportToString(cellView: CellView, rowIdx: Int, colIdx: Int): String {
        // A null cell becomes an empty field instead of the text "null".
        return cellView.get(rowIdx, colIdx)?.let {
            CellViewFormatter.formatValue(it)
        } ?: ""
    }

}
