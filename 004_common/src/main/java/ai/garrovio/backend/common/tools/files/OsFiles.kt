/*
 * Checks whether a path exists and, for a directory, whether it has at least one entry. Any
 * existing non-directory counts as containing data, even when empty.
 */
package ai.garrovio.backend.common.tools.files

import kotlinx.io.files.Path
import java.io.IOException

@Throws(IOException::class)
fun existsAndContainsData(path: Path?): Boolean {
    if (path == null) return false
    if (!path.exists()) return false
    if (path.isDirectory()) {
        val anyFile = path.list().firstOrNull()
        return anyFile != null
    }
    return true
}
