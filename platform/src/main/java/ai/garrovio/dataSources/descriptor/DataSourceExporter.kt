package ai.garrovio.dataSources.descriptor

import ai.garrovio.core.graph.dataimage.FileFormat
import kotlinx.io.files.Path

/** A file written by an exporter: where it is and how many data rows it holds. */
data class DataFile(val filePath: Path, val rowCount: Long)

/** Writes the table of a destination node to a file. */
interface DataSourceExporter {
    /** The format the written file is read back with. */
    fun createFileFormat(): FileFormat

    /** Writes a header row of [headers], then each row of [rows]; the file is complete once this returns. */
    fun generateNodeTableFile(rows: Iterator<List<Any?>>, headers: List<String>): DataFile
}
