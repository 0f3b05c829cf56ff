package ai.garrovio.backend.common.tools.files

import java.time.LocalDateTime
import kotlinx.io.files.Path

data class InternalFile(val directory: Path, val name: String) {
  init {
    createDirectoryIfNotExists(directory)
  }
  private val file = Path(directory, name)
  
  fun appendText(text: String) = writeText(file, text, true)

  fun lastModifiedTime(): LocalDateTime = lastModifiedTime(file)

  fun loadList(): List<String> =
    if (exists(file)) readText(file).split("\n").filter { it.isNotEmpty() } else listOf()

  fun delete() = delete(file)
  
}
