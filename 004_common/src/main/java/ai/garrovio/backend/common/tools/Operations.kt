/*
 * Turns a suspend action into a flow of operation states. runOperation runs the action in a job
 * launched under the producer's context and emits progress 0, then a progress state for each
 * changed percentage, then either finish with the result or error with the exception message. When
 * collection ends, onCompletion cancels that job if it is still active. createProgressFlow hands
 * the channel producer scope straight to a caller-supplied action.
 */
package ai.garrovio.backend.common.tools

import ai.garrovio.tools.coroutines.OperationState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

fun <T> runOperation(
    action: suspend (update: suspend (progress: Int) -> Unit) -> T
): Flow<OperationState<T>> {
    var requestJob: Job? = null

    return channelFlow<OperationState<T>> {
        try {
            requestJob = CoroutineScope(currentCoroutineContext()).launch {
                var lastPerc = 0

                trySend(OperationState.progress(lastPerc))

                try {
                    val result = action { perc ->
                        if (perc != lastPerc) {
                            lastPerc = perc
                            trySend(OperationState.progress(lastPerc))
                        }
                    }

                    trySend(OperationState.finish(result))

                } catch (ex: Exception) {
                    val message = ex.message ?: ex.toString()
                    trySend(OperationState.error(message))
                }

                requestJob = null
            }
        } catch (ex: Exception) {
            // Only failures in launching the job reach here; the action's own exceptions are
            // turned into error states inside the job.
            trySend(OperationState.error(ex.message ?: ex.toString()))
        }
    }.onCompletion {
        if (requestJob?.isActive == true) {
            requestJob?.cancel(CancellationException("Operation job is finished"))
        }
    }
}

/**
 * Creates a channel-backed flow of operation states driven by [action].
 */
inline fun <T> createProgressFlow(
    crossinline action: suspend (ProducerScope<OperationState<T>>) -> Unit
): Flow<OperationState<T>> {
    return channelFlow {
        action(this)
    }
}
