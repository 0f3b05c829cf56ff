package ai.garrovio.dataSources.csv.writer

import com.univocity.parsers.csv.CsvWriterSettings
import java.io.OutputStream
import java.io.OutputStreamWriter

/** How a CSV file is written: values separated by [delimiter], quoted with [quoteCharacter], quotes escaped with [escapeCharacter], rows ended by [lineSeparator]. */
data class CsvWriterConfig(
    val delimiter: Char = ',',
    val quoteCharacter: Char = '"',
    val escapeCharacter: Char = '"',
    val lineSeparator: String = "\n",
)

/** Writes the rows of a CSV file. */
interface CsvWriter : AutoCloseable {
    fun writeHeaders(headers: List<String>)

    /** Writes a row; a null value is written as an empty one. */
    fun writeRow(row: List<String?>)

    fun flush()
}

/** A [CsvWriter] on univocity-parsers. */
class UnivocityCsvWriter private constructor(private val writer: com.univocity.parsers.csv.CsvWriter) : CsvWriter {
    override fun writeHeaders(headers: List<String>) = writer.writeHeaders(headers)

    override fun writeRow(row: List<String?>) = writer.writeRow(row)

    override fun flush() = writer.flush()

    override fun close() = writer.close()

    companion object {
        /** A writer to [output] (UTF-8). */
        fun create(output: OutputStream, config: CsvWriterConfig): CsvWriter {
            val settings = CsvWriterSettings().apply {
                format.delimiter = config.delimiter
                format.quote = config.quoteCharacter
                format.quoteEscape = config.escapeCharacter
                format.setLineSeparator(config.lineSeparator)
                nullValue = ""
            }
            return UnivocityCsvWriter(com.univocity.parsers.csv.CsvWriter(OutputStreamWriter(output, Charsets.UTF_8), settings))
        }
    }
}
