package ai.garrovio.tools.multithread

import ai.garrovio.tools.lifetime.Lifetime
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Passes the values given to [emit], in order, to the flow that [flowBuilder] builds, collected in [scope].
 * When that flow fails, the failure is logged and a new one is built on the values still to come. The flow
 * ends when [lifetime] does.
 */
class SelfRecoverFlow<IN, OUT>(
    scope: CoroutineScope,
    private val name: String,
    lifetime: Lifetime,
    flowBuilder: (flow: Flow<IN>, flowName: String, errorMessage: (Throwable) -> String) -> Flow<OUT>,
) {
    private val inputs = Channel<IN>(Channel.UNLIMITED)

    init {
        val errorMessage: (Throwable) -> String = { "$name: ${it.message}" }
        val job = scope.launch {
            while (isActive) {
                try {
                    flowBuilder(inputs.receiveAsFlow(), name, errorMessage).collect()
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.error(e) { "$name failed, it is restarted: ${e.message}" }
                }
            }
        }
        if (!lifetime.onTerminationIfAlive { inputs.close() }) {
            inputs.close()
            job.cancel()
        }
    }

    suspend fun emit(value: IN) {
        if (inputs.trySend(value).isFailure) {
            logger.warn { "$name is closed, value dropped" }
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
