/*
 * Wraps streams so that tar output is gzip-compressed, and builds an in-memory .tar.gz from an
 * OSPathItem tree. It also steps through the entries of a tar input stream and splits entry names
 * into folder, file name, base name and extension.
 */
package ai.garrovio.backend.common.tools.files

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

internal const val TAR_PATH_SEPARATOR = "/"

private fun OutputStream.tar() = TarArchiveOutputStream(this)
private fun OutputStream.gzip(parameters: GzipParameters = GzipParameters()) =
  GzipCompressorOutputStream(this, parameters)

/**
 * gzip wraps the stream first and tar wraps gzip, so tar bytes pass through compression; closing
 * the tar stream also closes gzip.
 */
fun OutputStream.gzipTar(parameters: GzipParameters = GzipParameters()): TarArchiveOutputStream = gzip(parameters).tar()

fun InputStream.tar() = TarArchiveInputStream(this)
fun InputStream.gzip() = GzipCompressorInputStream(this)

fun writeToArchive(tree: List<OSPathItem>): ByteArray {
  val arrayOutputStream = ByteArrayOutputStream()
  // use closes the archive before toByteArray runs, so the gzip trailer is already written;
  // reading earlier would return incomplete data.
  arrayOutputStream.gzipTar().use { archive ->
    ArchiveFolderScope("", archive).writeTree(tree)
  }
  return arrayOutputStream.toByteArray()
}

inline fun TarArchiveOutputStream.root(body: ArchiveFolderScope.() -> Unit) = body.invoke(ArchiveFolderScope("", this))

fun TarArchiveOutputStream.file(fileName: String, contents: ByteArray) {
  val entry = TarArchiveEntry(fileName)
  entry.size = contents.size.toLong()
  putArchiveEntry(entry)
  write(contents)
  closeArchiveEntry()
}

/**
 * Each nextEntry call skips past the previous entry's data, so body must read the contents before
 * returning.
 */
inline fun TarArchiveInputStream.forEach(crossinline body: (TarArchiveEntry) -> Unit) {
  var current = nextEntry
  while (current != null) {
    body(current)
    current = nextEntry
  }
}

/**
 * Reads size bytes from the stream's current position, so it is only meaningful for the entry just
 * returned by nextEntry.
 */
val TarArchiveInputStream.readBytes: TarArchiveEntry.() -> ByteArray get() = { readNBytes(size.toInt()) }

fun TarArchiveInputStream.readEntryContent(entry: TarArchiveEntry): ByteArray = readNBytes(entry.size.toInt())

/**
 * For "a/b/c.txt": folder "a/b", fileName "c.txt", base "c", extension "txt"; with no separator
 * the folder is "", and with no dot the extension is "".
 */
val TarArchiveEntry.folder: String get() = name.substringBeforeLast(TAR_PATH_SEPARATOR, "")
val TarArchiveEntry.fileName: String get() = name.substringAfterLast(TAR_PATH_SEPARATOR)
val TarArchiveEntry.fileBaseName: String get() = fileName.substringBeforeLast('.')
val TarArchiveEntry.fileExtension: String get() = fileName.substringAfterLast('.', "")

inline fun <T : Closeable?, R> T.useInline(block: (T) -> R): R = use(block)
