/*
 * Holds a shared single-thread scheduled executor whose worker threads are named DumpMemoryPool-
 * with a counter starting at 1.
 */
package ai.garrovio.backend.common.multithreading

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutors {
    val dumpMemoryExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("DumpMemoryPool-", 1).factory())
}
