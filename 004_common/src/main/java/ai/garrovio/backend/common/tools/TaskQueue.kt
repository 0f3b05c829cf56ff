/*
 * Runs suspend blocks one at a time, in the order they were enqueued. Each call to enqueue wraps
 * its block in a lazily started Deferred on a scope bound to one dedicated thread, then sends it
 * with its label through an unbounded channel. A single consumer coroutine, launched in init,
 * takes each pair in turn, starts the Deferred and waits under a timeout before taking the next,
 * so tasks never overlap. When the lifetime terminates, the channel and dispatcher are closed and
 * the scope is cancelled, which ends the consumer loop. enqueue returns after the send and does
 * not wait for the block to finish.
 */
package ai.garrovio.backend.common.tools

import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.tools.logging.utils.logCancellationException
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.withTimeout

/**
 * Runs enqueued tasks one after another on a single-thread dispatcher.
 */
class TaskQueue(
    val lifetime: Lifetime,
    private val name: String = "TaskQueue",
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
) {
    companion object {
        val logger = KotlinLogging.logger {}
    }

    /**
     * With unlimited capacity, send never waits for space; elements still undelivered when the
     * channel closes are only logged here.
     */
    internal val requestChannel = Channel<Pair<String, Deferred<*>>>(
        Channel.Factory.UNLIMITED,
        onUndeliveredElement = { logger.warn { "TaskQueue request can't be delivered: $it" } }
    )

    /**
     * The scope runs on this one thread, so the consumer loop and the tasks' code share it.
     */
    val dispatcher = newSingleThreadContext(name)
    private val coroutineScope = buildAppSupervisorCoroutineScope(
        name,
        logger,
        lifetime,
        dispatcher
    ) + SentryReporter.coroutineContextElement()

    init {
        // The channel is closed first so that no new requests are accepted before the dispatcher
        // and scope are shut down.
        lifetime.onTerminationIfAlive {
            logger.info { "Close all $name channels" }
            try {
                requestChannel.close(CancellationException("Task Queue Lifetime($lifetime) was terminated for channel"))
                dispatcher.close()
                coroutineScope.cancel(CancellationException("Task Queue Lifetime($lifetime) was terminated for $name"))
            } catch (e: Exception) {
                logCancellationException(
                    logger,
                    e,
                    { "Cancel coroutine scope for $name: ${e.message}" },
                    { "Internal error while closing task queue coroutine scope in $name: ${e.message}" }
                )
            }
        }
        coroutineScope.launch {
            while (lifetime.isAlive) {
                try {
                    // receiveCatching() throws CancellationException when this coroutineScope is cancelled
                    val (context, request) = requestChannel.receiveCatching().getOrNull() ?: run {
                        logger.warn { "$name got an error while receiving task" }
                        continue
                    }
                    try {
                        logger.debug { "Start to execute: ${taskName(context)}" }
                        // For example, with a 30-second timeout, a task still running at 30
                        // seconds makes withTimeout throw a TimeoutCancellationException, a
                        // CancellationException that is handled below.
                        withTimeout(timeout) {
                            // The task is aborted if the timeout is exceeded
                            request.start()
                            request.join()
                        }
                        logger.debug { "Finish to execute: ${taskName(context)}" }
                    } catch (e: Exception) {
                        if (e is CancellationException) {
                            // A timeout or a scope cancellation both land here, and the task is
                            // cancelled so it cannot keep running beside the next one.
                            request.cancel(CancellationException("${taskName(context)} timeout"))
                        }
                        logCancellationException(
                            logger,
                            e,
                            { "${taskName(context)} coroutine scope was cancelled: ${e.message}" },
                            { "Internal error in $name: ${e.message}" }
                        )
                    }
                } catch (e: Exception) {
                    logCancellationException(
                        logger,
                        e,
                        { "$name coroutine scope was cancelled while receiving task" },
                        { "$name got an exception while receiving task: ${e.message}" }
                    )
                }
            }
        }
    }

    suspend fun <T> enqueue(context: String = "Task", block: suspend () -> T) {
        logger.debug { taskName(context) }

        // Sending to the queue is limited by the default subscription timeout
        lifetime.executeIfAlive(taskName(context)) {
            // Move coroutine scheduling to queue.
            val request = coroutineScope.async(start = CoroutineStart.LAZY) {
                block()
            }
            try {
                // The send is bounded by the default subscription timeout, not by the timeout
                // passed to the constructor.
                withTimeout(SubscriptionManagerConfig.defaultSubscriptionTimeout) {
                    requestChannel.send(context to request)
                }
            } catch (e: CancellationException) {
                logger.warn { "TaskQueue(${taskName(context)}) request cancelled, reason: ${e.message}" }
            } catch (e: Exception) {
                logger.warn(e) { "Error while sending task in TaskQueue(${taskName(context)}) " }
            }
        }
    }

    /**
     * Every log message uses this label, which joins the queue name with the caller's context.
     */
    private fun taskName(context: String) = "$name.enqueue($context)"
}
