package ai.garrovio.tools.tools

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache

/** The logger of cache hits and cache failures, kept apart so it can be turned up on its own. */
object CacheLogger {
    val logger: KLogger = KotlinLogging.logger("CacheLogger")
}

/**
 * The value of [key], computed by [compute] and stored when missing, without suspending: a concurrent change
 * of the cache computes the value again, and a failed store is only logged.
 */
inline fun <K : Any, V : Any> Cache<K, V>.getNonBlocking(key: K, compute: () -> V): V = try {
    (get(key) ?: compute().also { put(key, it) }).also { CacheLogger.logger.debug { "Get from cache: $key" } }
} catch (e: ConcurrentModificationException) {
    compute().also {
        try {
            put(key, it)
        } catch (t: Throwable) {
            CacheLogger.logger.error(t) { "Catch: Cache put failed" }
        }
    }
}
