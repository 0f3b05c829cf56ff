/*
 * Serializes destination node results to JSON files as a suspend function over a CoroutineScope,
 * encoding with the serializer held by the given JobRunsRepositoryFS; results are written one
 * after another in list order.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.graph.api.run.DestinationNodeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.encodeToStream

// Writes each destination result to "<nodeId>.json" under the destinations path.
internal class JobRunsRepositoryFSInsertJobRunDataDestinationClosure3(
    private val dataDestinations: List<DestinationNodeResult>,
    private val destinationsPath: Path,
    private val fs: JobRunsRepositoryFS,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (nodeResult in dataDestinations) {
            // Two results sharing a node id map to the same file, so the later one replaces the
            // earlier.
            val destinationPath = Path(destinationsPath, "${nodeResult.nodeId.id}.json")
            // Passing false opens the file without append, so any existing content is overwritten.
            SystemFileSystem.sink(destinationPath, false).use { rawSink ->
                rawSink.buffered().use {
                    // Each nested use closes its layer on exit, and closing the buffered sink
                    // flushes pending bytes to the file.
                    it.asOutputStream().use { out ->
                        fs.serializer.encodeToStream(DestinationNodeResult.serializer(), nodeResult, out)
                    }
                }
            }
        }
    }
}
