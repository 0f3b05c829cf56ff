package ai.garrovio.core.graph.dataimage

import ai.garrovio.types.api.sources.AutoOrUserProperty
import ai.garrovio.types.api.sources.DataSourceProperties
import ai.garrovio.types.api.sources.DataSourceType
import ai.garrovio.types.api.sources.EmptyDataSourceProperties
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a file is read. */
@Serializable
sealed class FileFormat {
    abstract val dataSourceType: DataSourceType

    /** Whether the first row holds the column names. */
    abstract val headerRow: Boolean

    /** Whether the column types are guessed from the values (otherwise every column is text). */
    abstract val inferTypesFromData: Boolean
}

/** A CSV file: each setting guessed from the file or given by the user. */
@Serializable
@SerialName("csv")
data class CsvFileFormat(
    val hasHeader: Boolean = true,
    val delimiter: AutoOrUserProperty = AutoOrUserProperty(),
    val quote: AutoOrUserProperty = AutoOrUserProperty(),
    val quoteEscape: AutoOrUserProperty = AutoOrUserProperty(),
    val lineSeparator: AutoOrUserProperty = AutoOrUserProperty(),
    val encoding: AutoOrUserProperty = AutoOrUserProperty(),
    override val inferTypesFromData: Boolean = true,
) : FileFormat() {
    override val dataSourceType: DataSourceType get() = DataSourceType.CSV
    override val headerRow: Boolean get() = hasHeader
}

/** A sheet of an Excel workbook ([sheetName]; the first sheet when null). */
@Serializable
@SerialName("xls")
data class XlsFileFormat(
    val sheetName: String? = null,
    val hasHeader: Boolean = true,
    override val inferTypesFromData: Boolean = true,
) : FileFormat() {
    override val dataSourceType: DataSourceType get() = DataSourceType.XLS
    override val headerRow: Boolean get() = hasHeader
}

/** No format known yet: read as a CSV file with every setting guessed. */
@Serializable
@SerialName("empty")
data object EmptyFileFormat : FileFormat() {
    override val dataSourceType: DataSourceType get() = DataSourceType.CSV
    override val headerRow: Boolean get() = true
    override val inferTypesFromData: Boolean get() = true
}

/**
 * The format of a file read with the settings an older export kept in [properties]. Those exports keep
 * no settings this version reads, so the settings are guessed from the file again.
 */
fun getFileFormat(properties: DataSourceProperties): FileFormat = when (properties) {
    EmptyDataSourceProperties -> EmptyFileFormat
}
