/*
 * Writes one imported sample to a file inside the sample directory, taking the file name from the
 * entry key and the contents from its byte array. Before the file is created, the name is checked.
 * Empty, absolute or drive-prefixed names and names with a ".." segment fail require with an
 * IllegalArgumentException.
 */
package ai.garrovio.backend.export

import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

// Writes one imported sample (name -> bytes) into the sample directory.
internal class ProjectSerializerImportSamplesClosure2(private val sampleDir: Path) :
    suspend (Map.Entry<String, ByteArray>) -> Unit {
    override suspend fun invoke(entry: Map.Entry<String, ByteArray>) {
        val sampleName = entry.key
        val sample = entry.value
        require(isRelativeInsideDir(sampleName)) { "Invalid sample name: $sampleName" }
        val path = Path(sampleDir, sampleName)
        SystemFileSystem.sink(path).use { source ->
            source.buffered().use { buffer ->
                buffer.asOutputStream().use { stream ->
                    stream.write(sample)
                }
            }
        }
    }

    private fun isRelativeInsideDir(name: String): Boolean {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") || Path(name).isAbsolute) return false
        // A colon as the second character is read as a drive prefix, so "C:data" is rejected on
        // any platform.
        if (name.length >= 2 && name[1] == ':') return false
        // Both separators are split on, so "a\..\b" and "a/../b" are rejected, while "a..b" is one
        // segment and passes.
        return name.split('/', '\\').none { it == ".." }
    }
}
