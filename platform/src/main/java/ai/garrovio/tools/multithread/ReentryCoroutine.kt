package ai.garrovio.tools.multithread

import ai.garrovio.tools.lifetime.Lifetime
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Launches work in [scope] so that the works of one id run one after the other, in the order they were
 * launched; all of them are cancelled when [ownerLifetime] ends. A failure is logged.
 */
class ReentryCoroutine(
    private val scope: CoroutineScope,
    ownerLifetime: Lifetime,
    private val namePrefix: String,
) {
    private val lastJobs = ConcurrentHashMap<String, Job>()
    private val activeJobs: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var runTimeout: Duration = Duration.INFINITE

    init {
        if (!ownerLifetime.onTerminationIfAlive(::cancelAll)) cancelAll()
    }

    /** Runs [block] once the work launched before under [removableId] has ended. */
    fun launch(
        removableId: String,
        debugAction: String,
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit,
    ): Job = synchronized(lastJobs) {
        // Reading the last job and recording the new one under one lock chains two launches of an
        // id instead of both waiting on the same job.
        val previous = lastJobs[removableId]
        // Read at launch: killScope changes the limit only for works launched after it.
        val timeout = runTimeout
        // Started lazily, after it is recorded, so a work that ends at once cannot stay recorded
        // as its id's last job.
        val job = scope.launch(context + CoroutineName("$namePrefix/$removableId"), CoroutineStart.LAZY) {
            previous?.join()
            try {
                withTimeout(timeout) { block() }
            } catch (e: TimeoutCancellationException) {
                logger.warn { "$namePrefix/$removableId took longer than $timeout: $debugAction" }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(e) { "$namePrefix/$removableId failed: $debugAction" }
            }
        }
        lastJobs[removableId] = job
        activeJobs.add(job)
        job.invokeOnCompletion {
            // Removed only while still the id's last job; a newer one stays.
            lastJobs.remove(removableId, job)
            activeJobs.remove(job)
        }
        job.start()
        job
    }

    /** Cancels the works launched so far; each work launched next is cancelled once it runs longer than [timeout]. */
    fun killScope(timeout: Duration) {
        runTimeout = timeout
        cancelAll()
    }

    private fun cancelAll() {
        activeJobs.forEach { it.cancel() }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
