/*
 * Detects job runs whose executor stops pinging. Each started run gets a channel, held in a
 * concurrent map shared by start, ping and finish. A flow reads the channel in a shared coroutine
 * scope and is debounced by jobTimeout. Once pings stop for that long, the user's jobs are failed
 * and the watcher removed. Pings for runs never started, or already finished, are ignored.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.GarrovioJobRunTimeouts
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.identifiers.JobRunId

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import kotlin.time.Duration

class ActiveJobRunsWatcher(
    private val jobRunRepository: JobRunsRepositorySQL,
    private val jobTimeout: Duration = GarrovioJobRunTimeouts.JOB_RUN_PING_TIMEOUT,
) {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    private val watchers: MutableMap<JobRunId, Channel<Unit>> = ConcurrentHashMap()

    private val jobRunsPingWatcherScope = buildAppDefaultCoroutineScope(
        name = "JobRunsPingWatcher",
        logger = logger,
        dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    )
    fun start(jobRunId: JobRunId, userId: String) {
        // Replaces any earlier entry for the same run id.
        watchers[jobRunId] = startChannel(jobRunId, userId)
    }

    private fun startChannel(jobRunId: JobRunId, userId: String) =
        Channel<Unit>().let { channel ->

            channel.receiveAsFlow()
                .debounce(jobTimeout)
                .onEach {
                    // Fails jobs by userId, then removes this run's watcher.
                    jobRunRepository.finishJobsWithError(userId)
                    finish(jobRunId, userId, "Executor was not alive")
                }
                .launchIn(jobRunsPingWatcherScope)

            channel
        }

    fun finish(jobRunId: JobRunId, userId: String, reason: String) {
        if (watchers[jobRunId] == null) return

        logger.info {
            "Finish jobRunsPingWatcher(${jobRunId.display()}, UserId(id=${userId})): $reason"
        }

        try {
            // Cancelling the channel ends its flow, so no timeout fires later.
            watchers.remove(jobRunId)?.cancel(CancellationException(reason))
        } catch (e: Exception) {
            logger.debug {
                "Error for closing ping channel jobRunsPingWatcher(${jobRunId.display()}, UserId(id=${userId})): ${e.message}"
            }
        }
    }

    fun ping(jobRunId: JobRunId, userId: String) {
        val watcher = watchers[jobRunId] ?: return

        if (!watcher.isClosedForSend) {
            // Blocks the caller until the collector takes the ping; on timeout, withTimeout throws
            // to the caller.
            runBlocking {
                withTimeout(SubscriptionManagerConfig.defaultSubscriptionTimeout) { watcher.send(Unit) }
            }
        } else {
            // A closed channel can no longer be pinged, so the run is failed as if it had timed
            // out.
            jobRunRepository.finishJobsWithError(userId)
            finish(jobRunId, userId, "The watcher can't accept new messages.")
        }
    }
}
