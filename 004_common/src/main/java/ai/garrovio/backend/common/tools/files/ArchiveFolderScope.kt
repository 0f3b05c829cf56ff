/*
 * Writes a tar archive through nested folder scopes, each holding the path prefix for its entries
 * and sharing one output stream. folder opens a child scope with a longer prefix, and file writes
 * a single entry. writeTree walks a list of OSPathItem recursively. Files become file entries, and
 * empty folders become directory entries. Because every scope writes to the same stream, entries
 * appear in the order the calls are made.
 */
package ai.garrovio.backend.common.tools.files

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

class ArchiveFolderScope(folderName: String, val archive: TarArchiveOutputStream) {
  /**
   * An empty name gives an empty prefix, so root entries have no leading separator; "a" gives
   * "a/", and a file "x" then becomes "a/x".
   */
  val folderAndSeparator: String = if (folderName == "") "" else folderName + TAR_PATH_SEPARATOR

  inline fun folder(folderName: String, body: ArchiveFolderScope.() -> Unit) =
    body.invoke(ArchiveFolderScope(folderAndSeparator + folderName, archive))

  // A trailing separator marks the entry as a directory
  private fun emptyFolder(folderName: String) {
    val fullName = folderAndSeparator + folderName + TAR_PATH_SEPARATOR
    val entry = TarArchiveEntry(fullName)
    archive.putArchiveEntry(entry)
    archive.closeArchiveEntry()
  }

  fun file(fileName: String, contents: ByteArray) {
    // Separators in the file name would create nested entries, so they are flattened
    val _fileName = fileName.replace(TAR_PATH_SEPARATOR, "_")
    // With prefix "x/" and name "a/b.txt", the entry is named "x/a_b.txt".
    val fullName = folderAndSeparator + _fileName
    val entry = TarArchiveEntry(fullName)
    // The tar header stores this size, so it must equal the number of bytes written below.
    entry.size = contents.size.toLong()
    archive.putArchiveEntry(entry)
    archive.write(contents)
    archive.closeArchiveEntry()
  }

  fun file(fileName: String, contents: String) {
    file(fileName, contents.encodeToByteArray())
  }

  internal fun writeTree(tree: List<OSPathItem>, parent: String? = null) {
    tree.forEach { item ->
      val fullName = item.fullName(parent)
      when (item) {
        is OSFileContent -> file(fullName, item.body)
        is OSFolderContent -> {
          // A non-empty folder gets no entry of its own; it exists only through its children's
          // paths.
          if (item.children.isNotEmpty()) folder(fullName) { writeTree(item.children) }
          else emptyFolder(fullName)
        }
      }
    }
  }
}
