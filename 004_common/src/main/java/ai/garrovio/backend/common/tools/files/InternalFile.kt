/*
 * Handles one file, directory/name, and creates the directory on construction; appendText adds
 * text, which loadList reads back as lines.
 */
package ai.garrovio.backend.common.tools.files

import java.time.LocalDateTime
import kotlinx.io.files.Path

data class InternalFile(val directory: Path, val name: String) {
  init {
    directory.createDirectoryIfNotExists()
  }
  private val file = Path(directory, name)
  
  fun appendText(text: String) = file.writeText(text, true)

  fun lastModifiedTime(): LocalDateTime = file.lastModifiedTime()

  fun loadList(): List<String> =
    if (file.exists()) file.readText().split("\n").filter { it.isNotEmpty() } else listOf()

  fun delete() = file.delete()
  
}
