package ai.garrovio.tools.tools

import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlin.coroutines.cancellation.CancellationException

private val logger = KotlinLogging.logger {}

/** Runs [block] (given the attempt's number, from 0) until it succeeds, at most [times] times; the last failure is thrown. */
suspend fun <T> retryOnExceptionWithSuspend(times: Int, block: suspend (attempt: Int) -> T): T {
    require(times > 0) { "At least one attempt is needed" }
    var attempt = 0
    while (true) {
        try {
            return block(attempt)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (++attempt >= times) throw e
            logger.warn(e) { "Attempt $attempt of $times failed, retrying: ${e.message}" }
        }
    }
}

/** Puts [value] under [key] unless the cache already holds a value for it. */
fun <K : Any, V : Any> Cache<in K, V>.tryPut(key: K, value: V) {
    if (get(key) == null) put(key, value)
}
