/*
 * Reads classpath resources and copies them onto the file system, and checks whether a copied file
 * is out of date by comparing first lines. getResource underlies all resource access:
 * copyFlatResource builds destination paths with resourcePaths and copies each one through
 * copyResourceToAppData. resourceFileVersionChanged compares the first non-empty line of both
 * copies using readFirstLine.
 */
package ai.garrovio.backend.common.tools.files

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.InputStream
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

private val logger = KotlinLogging.logger {}


fun getResource(path: String): InputStream {
    // Class loader resource paths always use '/' as the separator
    val javaResourcePath = path.replace('\\', '/')

    // Throws IllegalArgumentException when the resource is absent; the error message looks up the
    // unconverted path.
    return requireNotNull(ResourceLoader::class.java.classLoader.getResource(javaResourcePath)?.openStream()) {
        "No such file: $path, uri: ${ResourceLoader::class.java.classLoader.getResource(path)}"
    }
}

/**
 * Any exception, not only a missing resource, yields null.
 */
fun getResourceOrNull(path: String): InputStream? = try {
    getResource(path)
} catch (e: Exception) {
    null
}


/**
 * Returns the number of bytes written; the sink replaces the content of an existing dest file.
 */
fun copyResourceToAppData(resourcePath: Path, dest: Path): Long = getResource(resourcePath.toString()).use { resource ->
    SystemFileSystem.sink(dest).buffered().asOutputStream().use { output ->
        resource.transferTo(output)
    }
}

fun copyFlatResource(source: Path, resourceNames: List<String>, dest: Path): List<Path> = try {
    resourcePaths(resourceNames, dest).map { destPath ->
        copyResourceToAppData(Path(source, destPath.name), destPath)
        destPath
    }
} catch (e: IllegalArgumentException) {
    logger.error(e) { "Error copying flat resource $resourceNames to $source" }
    emptyList()
}

/**
 * Blank names are dropped, so the result may be shorter than resourceNames.
 */
fun resourcePaths(resourceNames: List<String>, dest: Path): List<Path> =
    resourceNames.asSequence().filter { it.isNotBlank() }.mapTo(ArrayList(128)) { Path(dest, it) }


/**
 * Whitespace-only lines count as non-empty; returns null if the stream has no non-empty line.
 */
fun readFirstLine(stream: InputStream): String? = stream.bufferedReader().useLines { lines ->
    lines.filter(String::isNotEmpty).firstOrNull()
}

fun resourceFileVersionChanged(existentPath: Path, resourcePath: Path): Boolean {
    if (!existentPath.exists()) return true

    val existingFileVersionString = SystemFileSystem.source(existentPath).buffered().asInputStream().use { existingAppYamlFileInputStream ->
        readFirstLine(existingAppYamlFileInputStream)
    }

    val resourceAppYamlPath = resourcePath.toString()

    // An unreadable resource reports no change.
    val resourceFileVersionString = try {
        getResource(resourceAppYamlPath).use(::readFirstLine)
    } catch (e: Exception) {
        logger.error(e) { "Error reading $resourceAppYamlPath" }
        return false
    }
    // For example, an existing first line "version: 1" against a resource line "version: 2" gives
    // true, and equal lines give false.
    return existingFileVersionString != resourceFileVersionString
}
