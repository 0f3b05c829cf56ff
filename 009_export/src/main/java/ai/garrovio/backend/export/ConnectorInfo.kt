/*
 * Serializable record of a connector: its id, name, source file path, file format and schema,
 * import schema and sample-data file name, with the sample table held in memory only.
 */
package ai.garrovio.backend.export

import ai.garrovio.core.api.datasource.ImportSchema
import ai.garrovio.core.graph.dataimage.EmptyFileFormat
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.table.TableData

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * sampleDataFile is encoded even when it keeps its default value; sampleData is never serialized
 * and comes back null on decoding.
 */
@Serializable
data class ConnectorInfo(val id: String,
                         val name: String,
                         val filePath: String = "",
                         val fileFormat: FileFormat = EmptyFileFormat,
                         val fileSchema: FileSchema = FileSchema.emptyFileSchema,
                         val schema: ImportSchema = ImportSchema.empty,
                         @EncodeDefault
                         val sampleDataFile: String = sampleDataDefaultFileName(id),
                         @Transient
                         val sampleData: TableData? = null) {

    /**
     * Copies the id, name, path, format and file schema from the image and leaves the import
     * schema empty; the default sample file name here comes from the image name, not the id.
     */
    constructor(
        fileDataImage: FileDataImage,
        sampleDataFile: String = sampleDataDefaultFileName(fileDataImage.name),
        sampleData: TableData? = null
    ) : this(
        id = fileDataImage.id.id.toString(),
        name = fileDataImage.name,
        filePath = fileDataImage.fileLink.filePath,
        fileFormat = fileDataImage.fileContent.fileFormat,
        fileSchema = fileDataImage.fileContent.schema,
        schema = ImportSchema.empty,
        sampleDataFile = sampleDataFile,
        sampleData = sampleData
    )

    companion object {
        // Appends a csv extension, so "orders" gives "orders.csv".
        private fun sampleDataDefaultFileName(name: String) = "${name}.csv"
    }
}
