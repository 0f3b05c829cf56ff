/*
 * Runs background load tasks on one shared coroutine scope, backed by the loom dispatcher and
 * limited to half the processors, while an atomic counter tracks how many tasks are in flight.
 * launch raises the counter before scheduling and lowers it in a finally block.
 * closeLoadingCoroutineScope reads the counter to decide whether to wait before cancelling the
 * scope. launchLast chains a body with that shutdown.
 */
package ai.garrovio.backend.server.common

import ai.garrovio.tools.coroutines.appShortTermTaskCoroutineScope
import ai.garrovio.tools.coroutines.loom
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

object LoadingExecutor {

    private val logger = KotlinLogging.logger { }

    /**
     * Half the available processors, but at least one: 8 processors give 4, and 1 processor gives
     * 1.
     */
    private val parallelism = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1)

    /**
     * The SupervisorJob keeps one failing load from cancelling its siblings or the scope itself.
     */
    private val loadingExecutorCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.loom.limitedParallelism(parallelism))

    private val loadingExecutions = AtomicInteger(0)

    fun closeLoadingCoroutineScope() {
        // Shutdown runs on a different scope, so the caller is not suspended and a call made from
        // inside a load is not cancelled by the cancel it issues. The counter is read only once,
        // so a load still running after the 20 seconds is cancelled.
        appShortTermTaskCoroutineScope.launch {
            // Give loads that are still running a grace period before the scope is cancelled.
            if (loadingExecutions.get() > 0) {
                delay(20.seconds)
            }
            logger.debug { "Stop Loading Executor" }
            loadingExecutorCoroutineScope.cancel(CancellationException("Stop Loading Executor"))
        }
    }

    fun launch(start: CoroutineStart = CoroutineStart.DEFAULT, body: suspend CoroutineScope.() -> Unit): Job {
        // The counter rises before the coroutine is scheduled, so a close request made right
        // afterwards sees the pending load.
        loadingExecutions.incrementAndGet()
        return loadingExecutorCoroutineScope.launch(start = start) {
            try {
                return@launch body()
            } finally {
                loadingExecutions.decrementAndGet()
            }
        }
    }

    fun launchLast(start: CoroutineStart = CoroutineStart.DEFAULT, body: suspend CoroutineScope.() -> Unit) {
        launch(start) {
            body()
            // If the shutdown check runs before this coroutine's finally block, the count still
            // includes it and the 20-second delay applies. If body throws, this line is not
            // reached.
            closeLoadingCoroutineScope()
        }
    }
}
