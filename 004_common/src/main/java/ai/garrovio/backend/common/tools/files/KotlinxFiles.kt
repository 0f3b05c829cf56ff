/*
 * Extension helpers over kotlinx-io Path that route every call through SystemFileSystem. Missing
 * metadata turns into false or -1 rather than an exception. Reads and writes open and close their
 * buffers within the call, except source() and sink(), whose callers must close them.
 */
package ai.garrovio.backend.common.tools.files

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray
import kotlinx.io.readString
import kotlinx.io.writeString
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private val logger = KotlinLogging.logger { }

/**
 * The stream, the buffer and the raw source are closed in nested order once block returns or
 * throws.
 */
inline fun <R> Path.inputStream(block: (InputStream) -> R): R =
    SystemFileSystem.source(this).use { source -> source.buffered().use { buffer -> buffer.asInputStream().use(block) } }

inline fun <R> Path.outputStream(append: Boolean = false, block: (OutputStream) -> R): R =
    SystemFileSystem.sink(this, append).use { sink -> sink.buffered().use { buffer -> buffer.asOutputStream().use(block) } }

/**
 * readText and readBytes close this buffered source via use; any other caller must close it.
 */
fun Path.source() = SystemFileSystem.source(this).buffered()

fun Path.sink() = SystemFileSystem.sink(this).buffered()

fun Path.readText() = source().use { it.readString() }

fun Path.readBytes() = source().use { it.readByteArray() }

/**
 * extension is matched as a plain suffix of the name, so pass ".kt" rather than "kt"; a missing
 * path yields false.
 */
fun Path.isRegular(extension: String? = null): Boolean {
    val isRegular = SystemFileSystem.metadataOrNull(this)?.isRegularFile ?: false
    if (!isRegular) return false
    return extension?.let { name.endsWith(it) } ?: true
}

fun Path.isDirectory(): Boolean = SystemFileSystem.metadataOrNull(this)?.isDirectory ?: false

fun Path.exists(): Boolean = SystemFileSystem.exists(this)

/**
 * A non-empty directory makes the plain delete throw IOException, so the recursive delete is tried
 * next. The error is rethrown only when mustExists is set and the path still exists.
 */
fun Path.delete(mustExists: Boolean = false) {
    try {
        SystemFileSystem.delete(this, mustExists)
    } catch (e: IOException) {
        logger.debug { "Error while deleting $this: trying to deleteRecursively" }
        deleteRecursively()
        if (exists()) {
            logger.info { "Error while deleting $this: ${e.message}" }
            if (mustExists) throw e
        }
    } catch (e: Exception) {
        logger.error(e) { "Error while deleting $this: ${e.message}" }
    }
}

fun Path.writeText(text: String, append: Boolean = false) =
    SystemFileSystem.sink(this, append = append).use { sink -> sink.buffered().use { it.writeString(text) } }

fun Path.createDirectories() = SystemFileSystem.createDirectories(this)

fun Path.createDirectoryIfNotExists() {
    if (!exists()) createDirectories()
}

fun Path.list(): Collection<Path> =
    if (isDirectory()) SystemFileSystem.list(this) else emptyList<Path>().also { logger.debug { "$this is not a directory, return empty list" } }

fun Path.moveTo(destination: Path) = SystemFileSystem.atomicMove(this, destination)

fun Path.resolve(): Path = SystemFileSystem.resolve(this)

/**
 * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name without a dot comes back whole, and
 * extension then also returns the whole name.
 */
val Path.nameWithoutExtension
    get() = name.substringBeforeLast(".")

val Path.extension
    get() = name.substringAfterLast(".")

val Path.size: Long
    get() = SystemFileSystem.metadataOrNull(this)?.size ?: -1
