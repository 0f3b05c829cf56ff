package ai.garrovio.backend.dataflow.processing.design.core

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the instance's cleanup when the processor is terminated.
 */
internal class DesignRunInstanceSetupTerminationClosure1x2(private val instance: DesignRunInstance) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        instance.cleanupOnTermination()
    }
}
