/*
 * Reads Excel workbooks one sheet at a time into rows of text, and writes one sheet for a
 * destination node. When reading, completeFormat fills in the sheet name. openFile then opens the
 * workbook read-only and builds a lazy iterator that turns each non-blank row into text through
 * cellValue. If the format has a header, the first such row is taken as the header. The rest goes
 * to SheetRowReader, which owns the open workbook until it is closed. XlsExporter streams the rows
 * into a new workbook and writes it through a temporary file, which is moved into place when
 * complete.
 */
package ai.garrovio.dataSources.xls.descriptor

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.descriptor.DataFile
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.descriptor.RowReader
import ai.garrovio.dataSources.descriptor.cellText
import ai.garrovio.dataSources.descriptor.writeFileAtomically
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.types.api.sources.DataSourceType
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.io.files.Path
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.streaming.SXSSFWorkbook

/** Excel workbooks (`.xls` and `.xlsx`), read and written with Apache POI; one sheet is one table. */
class XlsFileDataImageTypeDescriptor(outputPath: Path) : FileDataImageTypeDescriptor<XlsFileFormat, LocalFileOptions>(outputPath) {
    override val dataSourceType: DataSourceType get() = DataSourceType.XLS

    override val fileExtensions: Set<String> = setOf("XLS", "XLSX")

    /** The workbook's first sheet, with a header row. */
    override fun getFileFormat(filePath: String): XlsFileFormat =
        XlsFileFormat(sheetName = openWorkbook(filePath).use { it.getSheetName(0) })

    /**
     * A format of another kind becomes the first sheet with a header, keeping only its
     * inferTypesFromData flag. An Xls format without a sheet name gets the first sheet's name.
     * Each getFileFormat call opens the workbook once more.
     */
    override fun completeFormat(filePath: String, fileFormat: FileFormat): XlsFileFormat {
        val format = fileFormat as? XlsFileFormat
            ?: return getFileFormat(filePath).copy(inferTypesFromData = fileFormat.inferTypesFromData)
        return if (format.sheetName != null) format else format.copy(sheetName = getFileFormat(filePath).sheetName)
    }

    /**
     * The sheet name takes precedence, so nameWithExtension matters only when no sheet name is
     * set.
     */
    override fun dataName(filePath: String, fileFormat: XlsFileFormat, nameWithExtension: Boolean): String =
        fileFormat.sheetName ?: super.dataName(filePath, fileFormat, nameWithExtension)

    override fun openFile(filePath: String, fileFormat: FileFormat, columnsCount: Int?): FileContent {
        val format = fileFormat as XlsFileFormat
        // The workbook stays open after this returns. Closing the FileContent, or the reader taken
        // from it, closes the workbook.
        val workbook = openWorkbook(filePath)
        // A named sheet that is missing raises an error rather than falling back. Only a null name
        // reads the first sheet.
        val sheet = format.sheetName?.let { workbook.getSheet(it) ?: error("No sheet '$it' in $filePath") } ?: workbook.getSheetAt(0)
        // The coercion keeps the range from starting at a negative index. If lastRowNum is below
        // the start, the range is empty and no rows are read. A row counts as blank when every
        // cell gives null from cellValue, which includes blank and error cells.
        val rows = (sheet.firstRowNum.coerceAtLeast(0)..sheet.lastRowNum).asSequence()
            .map { sheet.getRow(it) }
            .filter { row -> row != null && row.any { cellValue(it) != null } }
            .map { rowValues(it!!) }
            .iterator()
        // The header is the first non-blank row, so blank rows above it are skipped. Because it is
        // taken from the same iterator, data rows start right after it.
        val header = if (format.hasHeader && rows.hasNext()) rows.next() else null
        return FileContent(header, SheetRowReader(workbook, rows, columnsCount))
    }

    override fun createExporter(fileProperties: LocalFileProperties, fileOptions: LocalFileOptions): DataSourceExporter =
        XlsExporter(getFilePath(fileProperties), sheetName(fileProperties.destinationFile))

    override fun destinationProperties(fileOptions: LocalFileOptions): XlsFileFormat = XlsFileFormat(sheetName = null, hasHeader = true)

    private fun openWorkbook(filePath: String): Workbook = WorkbookFactory.create(File(filePath), null, true)

    private class SheetRowReader(
        private val workbook: Workbook,
        private val rows: Iterator<List<String?>>,
        private val columnsCount: Int?,
    ) : RowReader {
        // Counts the rows returned, starting at 1, not the sheet's own row numbers. Skipped blank
        // rows and the header are not counted.
        private var rowId = 0

        override fun hasNext(): Boolean = rows.hasNext()

        override fun next(): FileContentRow {
            val values = rows.next()
            // Pads or cuts each row to columnsCount. For example, with a count of 3, the row [a]
            // becomes [a, null, null] and [a, b, c, d] becomes [a, b, c].
            val sized = columnsCount?.let { count -> List(count) { values.getOrNull(it) } } ?: values
            return FileContentRow(++rowId, sized)
        }

        override fun close() = workbook.close()
    }

    /** Writes one sheet: a header row, then the rows; numbers and booleans as such, other values as text. */
    private class XlsExporter(private val filePath: String, private val sheetName: String) : DataSourceExporter {
        override fun createFileFormat(): FileFormat = XlsFileFormat(sheetName = sheetName, hasHeader = true)

        override fun generateNodeTableFile(rows: Iterator<List<Any?>>, headers: List<String>): DataFile =
            writeFileAtomically(filePath) { file ->
                val workbook = SXSSFWorkbook(ROWS_IN_MEMORY)
                try {
                    val sheet = workbook.createSheet(sheetName)
                    // Headers go at sheet row 0 and data from row 1, so count ends as the number
                    // of data rows. That number is what the DataFile reports.
                    val headerRow = sheet.createRow(0)
                    headers.forEachIndexed { index, name -> headerRow.createCell(index).setCellValue(name) }
                    var count = 0
                    for (values in rows) {
                        val row = sheet.createRow(++count)
                        values.forEachIndexed { index, value ->
                            when (value) {
                                // A null value gets no cell at all, so cellValue reads it back as
                                // null.
                                null -> Unit
                                is Boolean -> row.createCell(index).setCellValue(value)
                                is Number -> row.createCell(index).setCellValue(value.toDouble())
                                else -> row.createCell(index).setCellValue(cellText(value))
                            }
                        }
                    }
                    // The workbook is written to the temporary path that writeFileAtomically
                    // provides, not to the target.
                    Files.newOutputStream(file).use { workbook.write(it) }
                    count.toLong()
                } finally {
                    workbook.close()
                }
            }
    }

    private companion object {
        const val ROWS_IN_MEMORY = 1000
        val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** The name of the sheet written for [fileName]: the file name without its extension, characters sheet names forbid replaced (at most 31 characters). */
        fun sheetName(fileName: String): String =
            WorkbookUtil.createSafeSheetName(fileName.substringAfterLast('/').substringBeforeLast('.').ifBlank { "Sheet1" }, '_').take(31)

        /**
         * lastCellNum is one past the last cell's index, or negative for a row with no cells,
         * hence the coercion. Missing cells in between give null.
         */
        fun rowValues(row: Row): List<String?> = (0 until row.lastCellNum.coerceAtLeast(0)).map { cellValue(row.getCell(it)) }

        /** A cell as text: dates as `yyyy-MM-dd` (with the time when it has one), whole numbers without a fraction. */
        fun cellValue(cell: Cell?): String? {
            if (cell == null) return null
            // A formula cell is read by its cached result; it is not recalculated.
            val type = if (cell.cellType == CellType.FORMULA) cell.cachedFormulaResultType else cell.cellType
            return when (type) {
                CellType.STRING -> cell.stringCellValue
                CellType.BOOLEAN -> cell.booleanCellValue.toString()
                CellType.NUMERIC ->
                    if (DateUtil.isCellDateFormatted(cell)) {
                        val dateTime = cell.localDateTimeCellValue
                        // A date-formatted value at exactly midnight is written as a date alone;
                        // any other time adds the time part.
                        if (dateTime.toLocalTime() == LocalTime.MIDNIGHT) dateTime.format(dateFormat) else dateTime.format(dateTimeFormat)
                    } else {
                        // Whole numbers lose their fraction and large ones avoid exponent
                        // notation. For example, 3.0 gives "3", 1.50 gives "1.5" and 1e20 gives
                        // "100000000000000000000".
                        BigDecimal.valueOf(cell.numericCellValue).stripTrailingZeros().toPlainString()
                    }
                else -> null
            }
        }
    }
}
