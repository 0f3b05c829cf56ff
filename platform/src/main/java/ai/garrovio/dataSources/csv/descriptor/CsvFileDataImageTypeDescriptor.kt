/*
 * Reads and writes CSV files through univocity-parsers. getFileFormat lets univocity detect the
 * delimiter, quote, quote escape and line separator, with UTF-8 as the encoding, and
 * completeFormat keeps every setting already set while filling the rest from that detection.
 * openFile builds a parser from the completed format, takes the header row first when hasHeader is
 * set, and hands the rest to CsvRowReader. Export goes the other way: CsvOptions become both the
 * writer's settings and, through destinationProperties, the format the written file is read back
 * with.
 */
package ai.garrovio.dataSources.csv.descriptor

import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.csv.writer.CsvWriterConfig
import ai.garrovio.dataSources.csv.writer.UnivocityCsvWriter
import ai.garrovio.dataSources.descriptor.DataFile
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.descriptor.RowReader
import ai.garrovio.dataSources.descriptor.cellText
import ai.garrovio.dataSources.descriptor.writeFileAtomically
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.types.api.sources.AutoOrUserProperty
import ai.garrovio.types.api.sources.DataSourceType
import com.univocity.parsers.csv.CsvParser
import com.univocity.parsers.csv.CsvParserSettings
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import kotlinx.io.files.Path

/** CSV files, read and written with univocity-parsers. */
class CsvFileDataImageTypeDescriptor(outputPath: Path) : FileDataImageTypeDescriptor<CsvFileFormat, LocalFileOptions>(outputPath) {
    override val dataSourceType: DataSourceType get() = DataSourceType.CSV

    /**
     * TSV and TXT files use the same parser; their delimiter comes from detection or from the
     * user, never from the extension.
     */
    override val fileExtensions: Set<String> = setOf("CSV", "TSV", "TXT")

    /** The delimiter, quote, quote escape and line separator univocity detects in the file's first rows; UTF-8. */
    override fun getFileFormat(filePath: String): CsvFileFormat {
        val settings = CsvParserSettings().apply {
            detectFormatAutomatically()
            isLineSeparatorDetectionEnabled = true
        }
        val parser = CsvParser(settings)
        // The detected format is read only after parsing has begun, and stopParsing in the finally
        // block closes the file even when reading it throws.
        parser.beginParsing(File(filePath), Charsets.UTF_8)
        val detected = try {
            parser.detectedFormat
        } finally {
            parser.stopParsing()
        }
        // A guessed format always takes the first row as the header; the detected quote characters
        // become one-character strings.
        return CsvFileFormat(
            hasHeader = true,
            delimiter = AutoOrUserProperty(autoValue = detected.delimiterString),
            quote = AutoOrUserProperty(autoValue = detected.quote.toString()),
            quoteEscape = AutoOrUserProperty(autoValue = detected.quoteEscape.toString()),
            lineSeparator = AutoOrUserProperty(autoValue = detected.lineSeparatorString),
            encoding = AutoOrUserProperty(autoValue = Charsets.UTF_8.name()),
        )
    }

    override fun completeFormat(filePath: String, fileFormat: FileFormat): CsvFileFormat {
        // A format of another kind keeps only inferTypesFromData; every CSV setting then comes
        // from detection.
        val format = fileFormat as? CsvFileFormat
            ?: return getFileFormat(filePath).copy(inferTypesFromData = fileFormat.inferTypesFromData)
        // When all five settings already have a value, the file is not parsed again.
        if (listOf(format.delimiter, format.quote, format.quoteEscape, format.lineSeparator, format.encoding).all { it.value != null }) {
            return format
        }
        val guessed = getFileFormat(filePath)
        // filled keeps a property that has a value and otherwise copies in the detected autoValue,
        // so with a delimiter ";" set and no quote set, ";" stays and the quote is the detected
        // one.
        fun AutoOrUserProperty.filled(auto: AutoOrUserProperty) = if (value != null) this else copy(autoValue = auto.autoValue)
        return format.copy(
            delimiter = format.delimiter.filled(guessed.delimiter),
            quote = format.quote.filled(guessed.quote),
            quoteEscape = format.quoteEscape.filled(guessed.quoteEscape),
            lineSeparator = format.lineSeparator.filled(guessed.lineSeparator),
            encoding = format.encoding.filled(guessed.encoding),
        )
    }

    override fun openFile(filePath: String, fileFormat: FileFormat, columnsCount: Int?): FileContent {
        val format = fileFormat as CsvFileFormat
        val settings = CsvParserSettings().apply {
            // Only the first character of each setting is used, so ";;" gives ';'; a missing or
            // empty value falls back to ',' or '"'.
            this.format.delimiter = format.delimiter.value?.firstOrNull() ?: ','
            this.format.quote = format.quote.value?.firstOrNull() ?: '"'
            this.format.quoteEscape = format.quoteEscape.value?.firstOrNull() ?: '"'
            // With no line separator, or an empty one, univocity detects it from the file.
            format.lineSeparator.value?.takeIf { it.isNotEmpty() }?.let { this.format.setLineSeparator(it) }
                ?: run { isLineSeparatorDetectionEnabled = true }
            // MAX_COLUMNS caps the columns of a row, -1 lifts the length limit of a value, and
            // emptyValue makes a quoted empty value read as an empty string.
            maxColumns = MAX_COLUMNS
            maxCharsPerColumn = -1
            emptyValue = ""
        }
        val parser = CsvParser(settings)
        val charset = format.encoding.value?.let { Charset.forName(it) } ?: Charsets.UTF_8
        parser.beginParsing(Files.newBufferedReader(File(filePath).toPath(), charset))
        // The header row is consumed here, so CsvRowReader starts at the first data row; the
        // header is null for an empty file.
        val header = if (format.hasHeader) parser.parseNext()?.toList() else null
        return FileContent(header, CsvRowReader(parser, columnsCount))
    }

    override fun createExporter(fileProperties: LocalFileProperties, fileOptions: LocalFileOptions): DataSourceExporter {
        // Options of another kind are written as CSV with a comma and a double quote, keeping
        // headersAsFirstRow.
        val options = fileOptions as? CsvOptions ?: CsvOptions(fileOptions.headersAsFirstRow, ",", "\"")
        return CsvExporter(getFilePath(fileProperties), options)
    }

    override fun destinationProperties(fileOptions: LocalFileOptions): CsvFileFormat {
        val options = fileOptions as? CsvOptions ?: CsvOptions(fileOptions.headersAsFirstRow, ",", "\"")
        // hasHeader is true because CsvExporter always writes a header row; escapeSymbol serves as
        // both quote and quote escape, as in the writer config.
        return CsvFileFormat(
            hasHeader = true,
            delimiter = AutoOrUserProperty.user(options.separator),
            quote = AutoOrUserProperty.user(options.escapeSymbol),
            quoteEscape = AutoOrUserProperty.user(options.escapeSymbol),
            lineSeparator = AutoOrUserProperty.user("\n"),
            encoding = AutoOrUserProperty.userDefaultEncoding,
        )
    }

    private class CsvRowReader(private val parser: CsvParser, private val columnsCount: Int?) : RowReader {
        /**
         * Reads one row ahead, so hasNext needs no parsing and a null next marks the end.
         */
        private var next: Array<String?>? = parser.parseNext()
        private var rowId = 0

        override fun hasNext(): Boolean = next != null

        override fun next(): FileContentRow {
            val values = next ?: throw NoSuchElementException()
            next = parser.parseNext()
            val list = values.asList()
            // With columnsCount, rows are padded with nulls or cut to that width: with 3 columns,
            // [a, b] gives [a, b, null] and [a, b, c, d] gives [a, b, c].
            val sized = columnsCount?.let { count -> List(count) { list.getOrNull(it) } } ?: list
            // The pre-increment numbers the first data row 1.
            return FileContentRow(++rowId, sized)
        }

        /**
         * Stopping the parser also closes the reader openFile opened.
         */
        override fun close() = parser.stopParsing()
    }

    /** Writes a header row, then the rows, separated by the options' separator and quoted with their escape symbol. */
    private inner class CsvExporter(private val filePath: String, private val options: CsvOptions) : DataSourceExporter {
        /**
         * The format comes from destinationProperties with the same options, so the file is read
         * back with the settings and "\n" line separator it was written with.
         */
        override fun createFileFormat(): FileFormat = destinationProperties(options)

        override fun generateNodeTableFile(rows: Iterator<List<Any?>>, headers: List<String>): DataFile =
            writeFileAtomically(filePath) { file ->
                val config = CsvWriterConfig(
                    delimiter = options.separator.firstOrNull() ?: ',',
                    quoteCharacter = options.escapeSymbol.firstOrNull() ?: '"',
                    escapeCharacter = options.escapeSymbol.firstOrNull() ?: '"',
                )
                // Counts only data rows, not the header; writeFileAtomically returns this count in
                // the DataFile.
                var count = 0L
                UnivocityCsvWriter.create(Files.newOutputStream(file), config).use { writer ->
                    writer.writeHeaders(headers)
                    for (row in rows) {
                        // cellText writes BigDecimal in plain notation, and a null cell becomes an
                        // empty value through the writer's nullValue.
                        writer.writeRow(row.map(::cellText))
                        count++
                    }
                    // Flushing inside the use block makes the temporary file complete before
                    // writeFileAtomically moves it into place.
                    writer.flush()
                }
                count
            }
    }

    private companion object {
        const val MAX_COLUMNS = 16_384
    }
}
