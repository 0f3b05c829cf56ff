package ai.garrovio.tools.coroutines

import io.github.oshai.kotlinlogging.KLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/** Calls to outside servers that the app makes for itself, such as the sync server's health check. */
val appSystemNetworkCallCoroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + APP_DISPATCHERS_DELAYED_RESULT_TASK + CoroutineName("AppSystemNetworkCall"))

/** Work of the app itself that keeps a thread busy, such as compiling the enrichment providers' scripts. */
val appSystemCPUIntensiveCoroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + APP_DISPATCHERS_CPU_INTENSIVE + CoroutineName("AppSystemCPUIntensive"))

/** Ends the flow at its first failure, logging it as a failure of the flow [name] (cancellation is passed through). */
fun <T> Flow<T>.logExceptions(logger: KLogger, name: String): Flow<T> = catch { e ->
    if (e is CancellationException) throw e
    logger.error(e) { "$name failed: ${e.message}" }
}
