package ai.garrovio.tools.multithread

import ai.garrovio.tools.lifetime.Lifetime
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Passes the values given to [emit] on to the flow that [action] builds, each held back by [getDelay]
 * (of the value before it and itself): a value held back is replaced by the next one, unless that one
 * comes with no delay, in which case both go on in order. When [lifetime] ends, a value still held
 * back goes on and the flow ends.
 */
class DebounceFlow<IN, OUT>(
    scope: CoroutineScope,
    private val flowName: String,
    lifetime: Lifetime,
    private val getDelay: (previous: IN?, current: IN) -> Duration,
    action: (flow: Flow<IN>, flowName: String, errorMessage: (Throwable) -> String) -> Flow<OUT>,
) {
    private val inputs = Channel<IN>(Channel.UNLIMITED)

    init {
        val errorMessage: (Throwable) -> String = { "$flowName: ${it.message}" }
        val job = scope.launch {
            action(debounced(), flowName, errorMessage).collect()
        }
        if (!lifetime.onTerminationIfAlive { inputs.close() }) {
            inputs.close()
            job.cancel()
        }
    }

    fun emit(input: IN) {
        if (inputs.trySend(input).isFailure) {
            logger.warn { "$flowName is closed, value dropped" }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun debounced(): Flow<IN> = flow {
        var previous: IN? = null
        var pending: IN? = null
        var dueAt = TimeSource.Monotonic.markNow()
        while (true) {
            val held = pending
            val received: ChannelResult<IN>? = select {
                inputs.onReceiveCatching { it }
                if (held != null) onTimeout(-dueAt.elapsedNow()) { null }
            }
            if (received == null) {
                // the value held back is due
                pending = null
                if (held != null) emit(held)
                continue
            }
            if (received.isClosed) {
                if (held != null) emit(held)
                return@flow
            }
            val input = received.getOrThrow()
            val delay = getDelay(previous, input)
            previous = input
            if (delay.isPositive()) {
                pending = input
                dueAt = TimeSource.Monotonic.markNow() + delay
            } else {
                pending = null
                if (held != null) emit(held)
                emit(input)
            }
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
