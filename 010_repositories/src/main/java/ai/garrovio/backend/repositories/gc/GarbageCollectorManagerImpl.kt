/*
 * Runs one garbage collection pass over the injected repositories, timing it and logging a warning
 * when it takes over one second.
 */
package ai.garrovio.backend.repositories.gc

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue

class GarbageCollectorManagerImpl(
    private val repositoriesWithGC: List<GarbageCollector<*>>,
) : AppGarbageCollector {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    override suspend fun collectGarbage() {
        val warnThreshold = 1.seconds
        val (_, duration) = TimeSource.Monotonic.measureTimedValue {
            logger.info { "Collect garbage" }

            // canCollectGarbage is asked once per pass, and repositories answering false are
            // skipped in both phases.
            val collectibleRepositories = repositoriesWithGC.filter { it.canCollectGarbage() }
            collectibleRepositories.forEach { it.markGarbage() }
            // Sweeping begins only after every collectible repository has marked, and both phases
            // follow the list's given order.
            collectibleRepositories.forEach { it.sweepGarbage() }
        }
        // Only slow runs are reported
        if (duration > warnThreshold) {
            logger.warn { "Garbage collection took: $duration" }
        }
    }
}
