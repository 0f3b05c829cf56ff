/*
 * Streams one node's table output from a job run as CSV, one page at a time, when called with a
 * response channel. The provider calls the page lambda with a page index and page. Each page is
 * rendered to bytes by GarrovioCSVPrinter and then written to the channel.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.export.GarrovioCSVPrinter
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeSource

/**
 * Streams the table pages of a job run node as CSV into the response channel.
 */
internal class RuntimeJobRunRoutingJobRunClosure9x1(
    private val jobRunsProvider: JobRunsProvider,
    private val jobRunId: JobRunId,
    private val nodeId: NodeId,
    private val pageSize: Int,
) : suspend (ByteWriteChannel) -> Unit {

    override suspend fun invoke(channel: ByteWriteChannel) {
        jobRunsProvider.forEachTablePage(jobRunId, nodeId, pageSize) { pageIndex, page ->
            val csvInBytes = GarrovioCSVPrinter.withCsvPrinter {
                val tableDataCellView = page.page.providedCells
                // Each page picks its own columns, based on its onlyPrimitiveColumns flag. The
                // same selection feeds both header names and data indices, so headers line up with
                // the data columns.
                val columnsToExport = tableDataCellView.columnsToExport(page.onlyPrimitiveColumns)
                // Headers are written only together with page 1
                if (pageIndex == 1) {
                    val columnNames = columnsToExport.map { (_, column) -> column.name }
                    GarrovioCSVPrinter.writeCsvHeaders(columnNames, it)
                }
                GarrovioCSVPrinter.writeCsvData(
                    tableDataCellView,
                    columnsToExport.map { (index) -> index.toInt() }.toTypedArray(),
                    it
                )
            }
            // Bytes are written inside the page callback, so output goes out page by page rather
            // than being built for the whole table first.
            channel.writeSource(csvInBytes)
        }
    }
}
