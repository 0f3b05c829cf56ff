package ai.garrovio.tools.coroutines

import io.github.oshai.kotlinlogging.KLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * Runs [action] on each value; a failure of [action] is logged with [errorMessage] and the flow goes on
 * (cancellation is passed through).
 */
fun <T> Flow<T>.onEachWithTryCatch(
    logger: KLogger,
    errorMessage: (Throwable) -> String = { "Error while processing a flow value: ${it.message}" },
    action: suspend (T) -> Unit,
): Flow<T> = onEach { value ->
    try {
        action(value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error(e) { errorMessage(e) }
    }
}
