/*
 * Writes a byte array to a file path as a suspendable block that ignores its scope argument;
 * nested use blocks close the stream, buffer and raw sink, innermost first.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import kotlinx.coroutines.CoroutineScope
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

internal class JobRunTablesRepositoryClientCheckFilePathClosure3x1(
    private val newPath: Path,
    private val content: ByteArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passing false for append replaces any existing file content instead of adding to it.
        SystemFileSystem.sink(newPath, false).use { rawSink ->
            rawSink.buffered().use { sink ->
                sink.asOutputStream().use { it.write(content) }
            }
        }
    }
}
