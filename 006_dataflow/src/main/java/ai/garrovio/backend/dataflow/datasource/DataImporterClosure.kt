/*
 * Builds a message reporting how long importing rows for the named file took.
 */
package ai.garrovio.backend.dataflow.datasource

import kotlin.time.Duration

class DataImporterClosure(
    private val duration: Duration,
    private val fileName: String,
    ) :  () -> Any? {
    override fun invoke() = "Import rows for $fileName took: $duration"
}
