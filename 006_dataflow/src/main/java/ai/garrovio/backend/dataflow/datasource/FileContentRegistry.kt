/*
 * Keeps one file descriptor per data source type and routes all file work through it: importers
 * for stored file data images, parsing a linked file into content info with a guessed schema, and
 * exporters for local file destination nodes. Refresh and type inference share one private path.
 * It picks a descriptor from the path's extension, asks a supplied function for schema and format,
 * stamps updatedAt, and passes the copy to a caller-supplied updater before rebuilding the image.
 * Parsing and refresh return failures as a Result, while the lookup methods throw.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.files.extension
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.dataSources.FileSchemaWithFormat
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.file.XlsOptions
import ai.garrovio.dataSources.xls.descriptor.XlsFileDataImageTypeDescriptor
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.sources.DataSourceType
import kotlinx.io.files.Path

class FileContentRegistry(
    allDataSources: List<FileDataImageTypeDescriptor<FileFormat, in LocalFileOptions>>,
) {

    /**
     * With duplicate types, associateBy keeps the last descriptor, so a later entry in
     * allDataSources replaces an earlier one for the same dataSourceType.
     */
    private val impls = allDataSources.associateBy { it.dataSourceType }

    fun getAllTypes() = impls.values.toList()

    fun getByType(dataSourceType: DataSourceType) =
        impls[dataSourceType]
            ?: throw IllegalStateException("Unknown data source type '$dataSourceType'")

    /**
     * The type comes from the stored content's format, not from the file path's extension as in
     * parseFile, so a renamed file still uses its recorded type.
     */
    fun createImporter(fileDataImage: FileDataImage, isDraft: Boolean) =
        createImporter(
            dataSourceType = fileDataImage.fileContent.fileFormat.dataSourceType,
            filePath = fileDataImage.fileLink.filePath,
            fileFormat = fileDataImage.fileFormat,
            columnsCount = fileDataImage.schema.columnsCount,
            isDraft = isDraft,
        )


    private fun createImporter(
        dataSourceType: DataSourceType,
        filePath: String,
        fileFormat: FileFormat?,
        columnsCount: Int,
        isDraft: Boolean,
    ): DataSourceImporter =
        getByType(dataSourceType)
            .createImporter(filePath, fileFormat, columnsCount, isDraft)

    /**
     * The extension is uppercased before matching, so descriptors must list extensions in upper
     * case, for example "csv" matches "CSV". The first descriptor in map order that lists it wins.
     */
    fun getByExtension(extension: String) =
        impls.values.firstOrNull { extension.uppercase() in it.fileExtensions }
            ?: throw IllegalStateException("Unknown extension '$extension'")

    private fun suggestDataSourceType(path: String): DataSourceType {
        // With an empty registry, first() below throws NoSuchElementException, which parseFile and
        // refreshSchema turn into a failed Result.
        val ext = Path(path).extension.uppercase()
        // Falls back to the first registered type when no descriptor knows the extension
        return impls.values.firstOrNull { ext in it.fileExtensions }?.dataSourceType
            ?: impls.values.first().dataSourceType
    }

    fun parseFile(fileLink: FileLinkInfo, fileFormat: FileFormat?, nameWithExtension: Boolean): Result<FileContentInfo> =
        try {
            val filePath = fileLink.filePath
            val descriptor = getByType(dataSourceType = suggestDataSourceType(filePath))
            // guessSchema returns the schema with a filled-in format. When the caller gives no
            // format, the descriptor derives one from the path first.
            val (schema, fileFormatFilled) = descriptor.guessSchema(
                filePath = filePath,
                fileFormat = fileFormat ?: descriptor.getFileFormat(filePath),
                nameWithExtension = nameWithExtension,
            )
            // A single timestamp is used for both fields, so a freshly parsed file has equal
            // createdAt and updatedAt.
            val timestamp = Time.utcNow().format()
            Result.success(
                FileContentInfo(
                    fileFormat = fileFormatFilled,
                    schema = schema,
                    createdAt = timestamp,
                    updatedAt = timestamp,
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }

    private suspend fun refreshSchema(
        fileDataImage: FileDataImage,
        fileContentUpdater: suspend (fileContent: FileContentInfo) -> Result<FileContentInfo>,
        schemaProvider: (descriptor: FileDataImageTypeDescriptor<FileFormat, in LocalFileOptions>, fileLink: FileLinkInfo, fileContent: FileContentInfo) -> FileSchemaWithFormat<FileFormat>,
    ): Result<FileDataImage> = try {
        val fileLink = fileDataImage.fileLink
        val fileContent = fileDataImage.fileContent

        val descriptor = getByType(dataSourceType = suggestDataSourceType(fileLink.filePath))
        // The supplied function decides how the schema is rebuilt, and its returned format
        // replaces the stored one.
        val (schema, fileFormat) = schemaProvider(descriptor, fileLink, fileContent)
        val updateFileContent = fileContent.copy(
            fileFormat = fileFormat,
            schema = schema,
            updatedAt = Time.utcNow().format(),
        )
        // A failure from the updater passes through unchanged. On success the image keeps its id
        // and link but takes the content the updater returned, not the local copy.
        fileContentUpdater(updateFileContent).map {
            FileDataImage(fileDataImage.id, fileLink, it)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * This re-guesses the schema with the stored format, leaving nameWithExtension at the
     * descriptor's default.
     */
    suspend fun refreshFile(
        fileDataImage: FileDataImage,
        fileContentUpdater: suspend (fileContent: FileContentInfo) -> Result<FileContentInfo>,
    ): Result<FileDataImage> = refreshSchema(fileDataImage, fileContentUpdater) { descriptor, fileLink, fileContent ->
        descriptor.guessSchema(filePath = fileLink.filePath, fileFormat = fileContent.fileFormat)
    }

    /**
     * This keeps the stored format and schema settings, swaps in inferred field types and marks
     * typesInferred true.
     */
    suspend fun typeInference(
        fileDataImage: FileDataImage,
        fileContentUpdater: suspend (fileContent: FileContentInfo) -> Result<FileContentInfo>,
    ): Result<FileDataImage> = refreshSchema(fileDataImage, fileContentUpdater) { descriptor, fileLink, fileContent ->
        val updateSchema = fileContent.schema.copy(
            fields = descriptor.typeInference(filePath = fileLink.filePath, fileFormat = fileContent.fileFormat),
            typesInferred = true,
        )
        FileSchemaWithFormat(updateSchema, fileContent.fileFormat)
    }

    fun getExporter(node: DeclaredLocalFileDestinationNode): DataSourceExporter {
        val fileProperties = LocalFileProperties(
            saveOption = node.saveOption,
            destinationFolder = node.destinationFolder,
            destinationFile = node.destinationFile,
        )
        // The text after the last dot is used, so "data.tar.csv" gives "csv". A name with no dot
        // passes the whole name, which getByExtension rejects by throwing.
        val handler = getByExtension(extension = node.destinationFile.split(".").last())
        // Only the Xls descriptor gets XlsOptions. Every other handler receives CsvOptions
        // carrying separator and escape symbol.
        val fileOptions = when (handler) {
            is XlsFileDataImageTypeDescriptor ->
                XlsOptions(headersAsFirstRow = node.headersAsFirstRow)

            else -> CsvOptions(
                headersAsFirstRow = node.headersAsFirstRow,
                separator = node.separator,
                escapeSymbol = node.escapeSymbol,
            )
        }

        return handler.createExporter(fileProperties, fileOptions)
    }
}
