/*
 * Builds a serializable description of a local file for creating a file link. The factory first
 * requires the file to exist, then uses a SHA-256 hash of the file as the refresh key and reads
 * its size. If no display name is given, it uses the file's own name.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.sha256
import ai.garrovio.backend.common.tools.files.size
import ai.garrovio.core.api.datasource.RefreshKey
import kotlinx.io.files.Path
import kotlinx.serialization.Serializable

@Serializable
data class FileLinkCreateDTO(
    val filePath: String,
    val refreshKey: RefreshKey,
    val fileSize: Long,
    val name: String,
) {
    companion object {
        fun create(filePath: String, name: String?): FileLinkCreateDTO {
            val path = Path(filePath)
            // A missing file makes check throw IllegalStateException before the file is hashed or
            // sized.
            check(path.exists()) { "File $filePath not found" }

            val refreshKey = RefreshKey(path.sha256)
            val fileSize = path.size

            return FileLinkCreateDTO(
                filePath = filePath,
                refreshKey = refreshKey,
                fileSize = fileSize,
                name = name ?: path.name,
            )
        }
    }
}
