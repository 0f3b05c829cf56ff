package ai.garrovio.tools.coroutines

import io.github.oshai.kotlinlogging.KLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform

/** Maps each value with [flowAction]; a value whose mapping fails is logged and dropped (cancellation is passed through). */
fun <T, R> Flow<T>.mapWithTryCatch(logger: KLogger, flowAction: suspend (T) -> R): Flow<R> = transform { value ->
    val mapped = try {
        flowAction(value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error(e) { "Error while mapping a flow value: ${e.message}" }
        return@transform
    }
    emit(mapped)
}

/** Runs [action] on each value only when [enabled] (a log level, for instance), else passes the values untouched. */
fun <T> Flow<T>.onEachIfEnabled(enabled: Boolean, action: suspend (T) -> Unit): Flow<T> =
    if (enabled) onEach(action) else this

/** Collects the flow in [scope]; a failure ends the collection and is logged with [message]. */
fun <T> Flow<T>.launchInWithLogException(scope: CoroutineScope, log: KLogger, message: String): Job =
    catch { e -> log.error(e) { "$message: flow failed: ${e.message}" } }.launchIn(scope)
