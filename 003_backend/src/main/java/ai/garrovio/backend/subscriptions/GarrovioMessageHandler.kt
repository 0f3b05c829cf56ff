/*
 * Dispatches websocket payloads from the frontend: log payloads are written through a logger named
 * by the sender, and table-cache resets go to the design run manager with their flow and node ids.
 * Loggers are created on first use and kept in a bounded cache keyed by name. Any other payload
 * type is only logged as a warning.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.LogRequestPayload
import ai.garrovio.api.types.webscoket.ResetTableDataCache
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.tools.tools.CacheLogger
import ai.garrovio.types.api.logs.LogLevel
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import org.slf4j.MDC
import java.util.ConcurrentModificationException

class GarrovioMessageHandler(
    private val designRunManager: DesignRunManager
) {
    companion object {
        val logger = KotlinLogging.logger {}
    }

    /**
     * At most 64 named loggers are kept; a name evicted from the cache gets a new logger on its
     * next message.
     */
    private val loggers = Cache.Builder<String, KLogger>().maximumCacheSize(64).build()

    suspend fun executeMessage(subscribeRequest: GarrovioWebsocketRequestPayload) {
        when (subscribeRequest) {
            is LogRequestPayload -> loggerHandler(
                subscribeRequest.logMessage.level,
                subscribeRequest.logMessage.name,
                subscribeRequest.logMessage.message,
            )

            is ResetTableDataCache -> {
                logger.info { "Resetting table data cache for ${subscribeRequest.nodeId} and refresh graph" }
                designRunManager.resetTableDataCache(subscribeRequest.flowId, subscribeRequest.nodeId)
            }

            else -> logger.warn { "Unknown websocket message: $subscribeRequest" }
        }
    }

    private fun loggerHandler(
        level: LogLevel, name: String, message: String
    ) = MDC.putCloseable("component", "frontend").use {
        // If the cache throws ConcurrentModificationException, a new logger is still built and
        // used, and a failing put is only logged, so the message still gets logged.
        val l = try {
            val maybeLogger = loggers.get(name)
            (maybeLogger ?: run {
                val value = KotlinLogging.logger(name)
                loggers.put(name, value)
                value
            }).also {
                CacheLogger.logger.debug { "Get from cache: $name" }
            }
        } catch (e: ConcurrentModificationException) {
            val value = KotlinLogging.logger(name)
            runCatching { loggers.put(name, value) }
                .onFailure { CacheLogger.logger.error(it) { "Catch: Cache put failed" } }
            value
        }
        // The payload's level selects the logger method, and the message text is logged unchanged.
        when (level) {
            LogLevel.TRACE -> l.trace { message }
            LogLevel.DEBUG -> l.debug { message }
            LogLevel.INFO -> l.info { message }
            LogLevel.WARN -> l.warn { message }
            LogLevel.ERROR -> l.error { message }
        }
    }
}
