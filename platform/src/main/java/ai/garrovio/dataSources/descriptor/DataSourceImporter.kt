package ai.garrovio.dataSources.descriptor

import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.LoadedRows
import kotlin.random.Random

/** The data rows of a file, read as the iterator goes; closing it releases the file. */
interface RowReader : Iterator<FileContentRow>, AutoCloseable

/** Reads the data rows of a file (the header row, when there is one, is not a data row). */
interface DataSourceImporter : AutoCloseable {
    /** The number of data rows of the file. */
    val rowCount: Int

    /** Starts reading the data rows from the first one. */
    fun openRows(): RowReader

    /** [count] data rows from the row at index [from] (0 is the first data row). */
    fun rows(from: Int, count: Int): List<FileContentRow> =
        openRows().use { reader -> reader.asSequence().drop(from).take(count).toList() }

    /**
     * Reads [rowsToReadCount] of the [totalRowsCount] data rows and gives them to [consumer] in chunks of at most
     * [maximumBatchSize] rows, with the chunk's index. With a [samplingSeed] the rows read are a random sample,
     * the same for the same seed; without, the first rows.
     */
    suspend fun chunked(
        totalRowsCount: Long,
        rowsToReadCount: Long,
        maximumBatchSize: Int,
        samplingSeed: Int?,
        consumer: suspend (Int, LoadedRows) -> Unit,
    ) {
        val toRead = minOf(rowsToReadCount, totalRowsCount).coerceAtLeast(0)
        val random = samplingSeed?.takeIf { toRead < totalRowsCount }?.let { Random(it) }
        var chunkIndex = 0
        var batch = ArrayList<FileContentRow>()
        var selected = 0L
        var seen = 0L
        openRows().use { reader ->
            while (selected < toRead && seen < totalRowsCount && reader.hasNext()) {
                val row = reader.next()
                // selection sampling: a row is taken with the chance (rows still needed) / (rows still left)
                val take = random == null || random.nextLong(totalRowsCount - seen) < toRead - selected
                seen++
                if (!take) continue
                batch.add(row)
                selected++
                if (batch.size >= maximumBatchSize) {
                    consumer(chunkIndex++, LoadedRows(batch))
                    batch = ArrayList()
                }
            }
        }
        if (batch.isNotEmpty()) consumer(chunkIndex, LoadedRows(batch))
    }

    override fun close() {}
}
