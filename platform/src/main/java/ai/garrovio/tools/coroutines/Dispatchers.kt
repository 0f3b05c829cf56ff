package ai.garrovio.tools.coroutines

import ai.garrovio.tools.lifetime.Lifetime
import io.github.oshai.kotlinlogging.KLogger
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

/** Short tasks that compute and return at once. */
val APP_DISPATCHERS_SHORT_TERM_TASK: CoroutineDispatcher = Dispatchers.Default

/** Tasks that wait for a result from elsewhere: HTTP calls, database queries, files. */
val APP_DISPATCHERS_DELAYED_RESULT_TASK: CoroutineDispatcher = Dispatchers.IO

/** Computations that keep a thread busy (encoding tables, compiling). */
val APP_DISPATCHERS_CPU_INTENSIVE: CoroutineDispatcher = Dispatchers.Default

/** The collection of subscriptions: long waits for the next event. */
val APP_DISPATCHERS_IO_SUBSCRIPTION: CoroutineDispatcher = Dispatchers.IO

/** One virtual thread per task. */
val Dispatchers.loom: CoroutineDispatcher by lazy { Executors.newVirtualThreadPerTaskExecutor().asCoroutineDispatcher() }

val appShortTermTaskCoroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + APP_DISPATCHERS_SHORT_TERM_TASK + CoroutineName("AppShortTermTask"))

/**
 * A supervisor scope on [dispatcher] that logs its children's failures and is cancelled when [lifetime] ends;
 * its [job] may be the child of another scope's.
 */
fun buildAppSupervisorCoroutineScope(
    name: String,
    logger: KLogger,
    lifetime: Lifetime,
    dispatcher: CoroutineDispatcher,
    job: Job = SupervisorJob(),
): CoroutineScope {
    val handler = CoroutineExceptionHandler { _, e -> logger.error(e) { "Unhandled exception in $name" } }
    val scope = CoroutineScope(job + dispatcher + CoroutineName(name) + handler)
    if (!lifetime.onTerminationIfAlive { scope.cancel("$name: lifetime terminated") }) {
        scope.cancel("$name: lifetime is not alive")
    }
    return scope
}

/**
 * A supervisor scope on [dispatcher] that logs its children's failures; it is cancelled when [lifetime]
 * ends, or lives as long as the application when there is none. [onCancel] runs once the scope is cancelled.
 */
fun buildAppDefaultCoroutineScope(
    name: String,
    logger: KLogger,
    lifetime: Lifetime? = null,
    dispatcher: CoroutineDispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    onCancel: (() -> Unit)? = null,
): CoroutineScope {
    val scope = if (lifetime != null) {
        buildAppSupervisorCoroutineScope(name, logger, lifetime, dispatcher)
    } else {
        val handler = CoroutineExceptionHandler { _, e -> logger.error(e) { "Unhandled exception in $name" } }
        CoroutineScope(SupervisorJob() + dispatcher + CoroutineName(name) + handler)
    }
    if (onCancel != null) {
        scope.coroutineContext.job.invokeOnCompletion { onCancel() }
    }
    return scope
}
