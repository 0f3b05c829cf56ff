package ai.garrovio.dataSources.file

import ai.garrovio.graph.types.FileSaveOption

/** How a destination node writes its file. */
sealed interface LocalFileOptions {
    val headersAsFirstRow: Boolean
}

/** A CSV file whose values are separated by [separator] and quoted (and escaped) with [escapeSymbol]. */
data class CsvOptions(
    override val headersAsFirstRow: Boolean,
    val separator: String,
    val escapeSymbol: String,
) : LocalFileOptions

data class XlsOptions(override val headersAsFirstRow: Boolean) : LocalFileOptions

/** Where a destination node writes its file: [destinationFile] in [destinationFolder], as [saveOption] says. */
data class LocalFileProperties(
    val saveOption: FileSaveOption,
    val destinationFolder: String,
    val destinationFile: String,
)
