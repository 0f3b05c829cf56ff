package ai.garrovio.dataSources.descriptor

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.FileSchemaWithFormat
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.graph.types.FileSaveOption
import ai.garrovio.inference.probes.PrimitiveProbe
import ai.garrovio.inference.probes.TypeGuesserState
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.api.sources.DataSourceType
import ai.garrovio.types.graph.expression.PrimitiveType
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.io.files.Path

/**
 * Reads and writes the files of one kind ([dataSourceType]): guesses how a file is read ([F]) and what it holds,
 * reads its rows, and writes destination files (with the options [O]) under [outputPath].
 */
abstract class FileDataImageTypeDescriptor<out F : FileFormat, in O : LocalFileOptions>(
    protected val outputPath: Path,
) {
    abstract val dataSourceType: DataSourceType

    /** The extensions of the files of this kind, in upper case. */
    abstract val fileExtensions: Set<String>

    /** Guesses how the file at [filePath] is read. */
    abstract fun getFileFormat(filePath: String): F

    /** The header row (when [fileFormat] says there is one) and a reader of the data rows of the file. */
    protected abstract fun openFile(filePath: String, fileFormat: FileFormat, columnsCount: Int?): FileContent

    /** The format read from [fileFormat] and the file, with every setting the file needs filled in. */
    protected abstract fun completeFormat(filePath: String, fileFormat: FileFormat): F

    abstract fun createExporter(fileProperties: LocalFileProperties, fileOptions: O): DataSourceExporter

    /** The format a file written with [fileOptions] is read back with. */
    abstract fun destinationProperties(fileOptions: O): F

    /**
     * The schema of the file: its columns, all read as text, named by the header row (or numbered), and its
     * number of data rows. [nameWithExtension] keeps the file's extension in the name the schema gives the data.
     */
    fun guessSchema(filePath: String, fileFormat: FileFormat, nameWithExtension: Boolean = true): FileSchemaWithFormat<F> {
        val format = completeFormat(filePath, fileFormat)
        var rowsCount = 0L
        var width = 0
        val header = openFile(filePath, format, null).use { content ->
            for (row in content.rows) {
                rowsCount++
                width = maxOf(width, row.values.size)
            }
            content.header
        }
        val names = columnNames(header, maxOf(width, header?.size ?: 0))
        val fields = names.map { FieldDeclaration(it, PrimitiveType.String) }
        val schema = FileSchema(fields, rowsCount, fields.size, typesInferred = false, defaultSheetName = dataName(filePath, format, nameWithExtension))
        return FileSchemaWithFormat(schema, format)
    }

    /** The schema's fields with the types their values fit, guessed from the first rows of the file. */
    fun typeInference(filePath: String, fileFormat: FileFormat): List<FieldDeclaration> {
        val format = completeFormat(filePath, fileFormat)
        return openFile(filePath, format, null).use { content ->
            val guessers = ArrayList<TypeGuesserState>()
            var width = content.header?.size ?: 0
            var read = 0
            for (row in content.rows) {
                if (read++ >= GarrovioConfig.MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES) break
                width = maxOf(width, row.values.size)
                while (guessers.size < width) guessers.add(TypeGuesserState(PrimitiveProbe.all.toTypedArray()))
                row.values.forEachIndexed { index, value -> guessers[index].probes(value, skipBlank = true) }
            }
            columnNames(content.header, width).mapIndexed { index, name ->
                val type = guessers.getOrNull(index)?.currentProbe()?.type ?: PrimitiveType.String
                FieldDeclaration(name, type)
            }
        }
    }

    fun createImporter(filePath: String, fileFormat: FileFormat?, columnsCount: Int, isDraft: Boolean): DataSourceImporter =
        FileImporter(filePath, completeFormat(filePath, fileFormat ?: getFileFormat(filePath)), columnsCount)

    /** The file a destination writes: its folder and name under [outputPath], the time added when asked. */
    fun getFilePath(fileProperties: LocalFileProperties): String {
        val fileName = when (fileProperties.saveOption) {
            FileSaveOption.Replace -> fileProperties.destinationFile
            FileSaveOption.AddTimestamp -> {
                val name = fileProperties.destinationFile
                val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
                name.substring(0, dot) + "-" + LocalDateTime.now().format(timestampFormat) + name.substring(dot)
            }
        }
        val folder = fileProperties.destinationFolder.trim('/')
        val base = if (folder.isEmpty()) outputPath else Path(outputPath, folder)
        return Path(base, fileName).toString()
    }

    /** The name the read data is known by. */
    protected open fun dataName(filePath: String, fileFormat: @UnsafeVariance F, nameWithExtension: Boolean): String {
        val name = Path(filePath).name
        return if (nameWithExtension) name else name.substringBeforeLast('.')
    }

    /** What [openFile] gives: the header row, if any, and the data rows. */
    protected class FileContent(val header: List<String?>?, val rows: RowReader) : AutoCloseable {
        override fun close() = rows.close()
    }

    private inner class FileImporter(
        private val filePath: String,
        private val fileFormat: FileFormat,
        private val columnsCount: Int,
    ) : DataSourceImporter {
        override val rowCount: Int by lazy {
            openRows().use { reader -> reader.asSequence().count() }
        }

        override fun openRows(): RowReader {
            val content = openFile(filePath, fileFormat, columnsCount)
            return content.rows
        }
    }

    companion object {
        private val timestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /** The names of [width] columns: the header's, made unique, or `Column N` where there is none. */
        fun columnNames(header: List<String?>?, width: Int): List<String> {
            val used = HashSet<String>()
            return (0 until width).map { index ->
                val base = header?.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() } ?: "Column ${index + 1}"
                var name = base
                var suffix = 2
                while (!used.add(name)) name = "$base ${suffix++}"
                name
            }
        }
    }
}
