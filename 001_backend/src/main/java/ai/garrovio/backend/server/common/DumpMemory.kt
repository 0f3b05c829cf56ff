/*
 * Logs the JRE version and garbage collector names once. It then schedules a task on
 * dumpMemoryExecutor that logs total, max and free heap, formatted by formatSize, starting
 * immediately and repeating at a fixed rate. The executor is shut down when the given lifetime
 * terminates.
 */
package ai.garrovio.backend.server.common

import ai.garrovio.backend.common.multithreading.AppExecutors
import ai.garrovio.backend.common.tools.setupTracing
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.logging.utils.logCancellationException
import io.github.oshai.kotlinlogging.KotlinLogging
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

internal fun Long.formatSize(): String {
  val units = " KMGTPE"
  if (this < 1024L) return "$this B"
  // z is the highest set bit index divided by 10, which selects the unit: for 1536 the highest bit
  // is 10, so z=1 and 1536/1024 gives "1.5 KB".
  val z = (63 - this.countLeadingZeroBits()) / 10
  return "%.1f %sB".format(this.toDouble() / (1L shl (z * 10)), units[z])
}

internal fun dumpHeapSizePeriodically(lifetime: Lifetime, interval: Duration = 3.minutes) {
  val logger = KotlinLogging.logger {}
  logger.info { "JRE: ${Runtime.version()}" }
  try {
    val gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans()
    logger.info { "GC: ${gcMxBeans.joinToString(", ") { gc -> gc.name }}" }
  }
  catch (re: RuntimeException) {
    logger.error(re){"ManagementFactory.getGarbageCollectorMXBeans()"}
  }
  catch (exp: Exception) {
    logger.error(exp){"ManagementFactory.getGarbageCollectorMXBeans()"}
  }
  val runtime = Runtime.getRuntime()

  val dumpCommand = {
    try {
      setupTracing("system-metrics")
      val heapSize = runtime.totalMemory()
      val heapMaxSize = runtime.maxMemory()
      val heapFreeSize = runtime.freeMemory()
      logger.info {
        "JVM memory: heapsize=${heapSize.formatSize()}, heapmaxsize=${heapMaxSize.formatSize()}, heapFreesize=${heapFreeSize.formatSize()}"
      }
    } catch (t: Throwable) {
      logCancellationException(logger, t,
                               errorMessage = { "dump memory scope is cancelled" },
                               internalMessage = { "dumpMemoryProcess" }
      )
    }
  }
  // Sub-minute parts are truncated, so 90 seconds becomes a 1-minute period.
  val minutesInterval = interval.inWholeMinutes
  AppExecutors.dumpMemoryExecutor.scheduleAtFixedRate(dumpCommand, 0, minutesInterval, TimeUnit.MINUTES)

  lifetime.onTerminationIfAlive {
    // shutdownNow cancels the periodic task and interrupts a run in progress.
    AppExecutors.dumpMemoryExecutor.shutdownNow()
  }
}
