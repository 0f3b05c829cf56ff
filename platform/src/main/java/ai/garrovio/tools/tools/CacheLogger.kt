package ai.garrovio.tools.tools

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/** The logger of cache hits and cache failures, kept apart so it can be turned up on its own. */
object CacheLogger {
    val logger: KLogger = KotlinLogging.logger("CacheLogger")
}
