package ai.garrovio.tools.multithread

import io.github.oshai.kotlinlogging.KLogger
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Runs [block] (an emission to a flow that may be full), giving up after [timeout] with an error logged about [text]. */
suspend fun KLogger.emitWithTimeoutAndLog(
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    text: () -> String = { "Emit" },
    block: suspend () -> Unit,
) {
    try {
        withTimeout(timeout) { block() }
    } catch (e: TimeoutCancellationException) {
        error(e) { "${text()}: not done within $timeout" }
    }
}

/** [emitWithTimeoutAndLog] from code that is not suspending: the calling thread waits. */
fun KLogger.emitWithRunBlockingTimeoutAndLog(
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    text: () -> String = { "Emit" },
    block: suspend () -> Unit,
) = runBlocking { emitWithTimeoutAndLog(timeout, text, block) }
