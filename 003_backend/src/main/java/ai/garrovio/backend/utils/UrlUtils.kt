/*
 * Serves a static file for a request URI: the URI is resolved to a file under the static root and
 * memoized, then sent only if it stays inside that root and exists, with 404 otherwise. URIs
 * without a file-like last segment get the root index page.
 */
package ai.garrovio.backend.utils

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import java.io.File

private val anyFileRegex = """\S+\.\S+""".toRegex()
private val staticRootFile = "index.html"
private val logger: KLogger = KotlinLogging.logger { }

/**
 * Keyed by the raw URI and capped at 128 entries; the containment and existence checks below still
 * run on every call.
 */
private val uriFileResolver = Cache.Builder<String, File>()
    .maximumCacheSize(128)
    .build()

suspend fun ApplicationCall.respondStatic(
    uri: String,
    staticRootDir: String,
    disableCache: Boolean = false,
) {

    if (disableCache) {
        response.headers.append(HttpHeaders.CacheControl, "no-cache, no-store")
    }

    // URIs whose last segment looks like a file name map into the static root; anything else gets the root file
    val file = uriFileResolver.get(uri) {
        val path = uri.split("/")

        // For "/assets/app.js" the split gives ["", "assets", "app.js"], and subList(1, 2) keeps
        // ["assets"], so the result is File("<root>/assets", "app.js").
        if (path.last().matches(anyFileRegex)) {
            val urlPath = String.joinUrlPath(staticRootDir, path.subList(1, path.lastIndex))
            File(urlPath, path.last())
        } else {
            File(staticRootDir, staticRootFile)
        }
    }

    // Normalizing collapses ".." segments, so a URI that climbs above the root fails startsWith
    // and gets 404.
    val rootPath = File(staticRootDir, staticRootFile).absoluteFile.toPath().normalize().parent
    if (rootPath == null || !file.absoluteFile.toPath().normalize().startsWith(rootPath)) {
        logger.warn { "Static file outside of static root: ${file.path}" }
        respond(HttpStatusCode.NotFound)
    } else if (!file.exists()) {
        logger.warn { "Static file not found: ${file.absolutePath}" }
        respond(HttpStatusCode.NotFound)
    } else {
        respondFile(file)
    }
}

/**
 * Each segment is appended after a slash, e.g. "web" with ["a", "b"] gives "web/a/b".
 */
private fun String.Companion.joinUrlPath(start: String, list: List<String>): String {
    var url = start
    list.forEach { url += "/$it" }
    return url
}
