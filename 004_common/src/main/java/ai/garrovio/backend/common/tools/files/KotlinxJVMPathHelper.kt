/*
 * JVM-only Path helpers that convert a kotlinx-io Path to java.nio through getJPath. That
 * conversion yields null for missing or unconvertible paths, so callers fall back to 0, the
 * current time or no action.
 */
package ai.garrovio.backend.common.tools.files

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path
import java.io.IOException
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

private val logger = KotlinLogging.logger { }

/**
 * Counts separator bytes plus one and stops once maxLines is reached: "a\nb\nc" gives 3, or 2 with
 * maxLines = 2.
 */
fun Path.linesCount(separator: Char, maxLines: Long = Long.MAX_VALUE): Long {
    // A file without any separator still counts as one line
    var count = 1L
    val newLineSymbol = separator.code.toByte()
    source().use { source ->
        while (!source.exhausted() && count < maxLines) {
            val readByte = source.readByte()
            if (readByte == newLineSymbol) {
                count++
            }
        }
    }
    return count
}

/**
 * Returns 0 when the path is missing; Files.lines decodes as UTF-8 and does not count a trailing
 * empty line.
 */
fun Path.linesCountByJava(maxLines: Long = Long.MAX_VALUE): Long = getJPath()?.let {
    Files.lines(it).use { lines ->
        lines.limit(maxLines).count()
    }
} ?: 0L

fun Path.lastModifiedTime(): LocalDateTime {
    return getJPath()?.let { Files.getLastModifiedTime(it) }?.let {
        LocalDateTime.ofInstant(it.toInstant(), ZoneId.systemDefault())
    } ?: LocalDateTime.now()
}

private fun Path.getJPath(): java.nio.file.Path? {
    return try {
        java.nio.file.Path.of(toString()).also {
            if (!Files.exists(it)) {
                logger.info { "Path does not exist: $this" }
                // Returns from getJPath itself, not just from the also lambda.
                return null
            }
        }
    } catch (e: Exception) {
        logger.info { "Can't create JPath: ${e.message}" }
        null
    }
}

/**
 * name becomes the prefix of a new directory in the system temp folder.
 */
fun createTempDirectory(name: String): Path {
    val path = Files.createTempDirectory(name)
    return Path(path.toAbsolutePath().toString())
}

@OptIn(ExperimentalPathApi::class)
fun Path.deleteRecursively() {
    try {
        getJPath()?.deleteRecursively()
    } catch (e: IOException) {
        logger.error { "Error deleting path $this: ${e.message}" }
    }

}
