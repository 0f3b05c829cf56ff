package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

// Initializes the saved-data destination, failing if it takes longer than the timeout.
class JobRunScopedDICreateJobRunScopedDIClosure1x5x1(
    private val timeout: Long,
    private val destinationStore: DestinationStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        withTimeout(timeout) {
            destinationStore.initSavedDataDestination()
        }
    }
}
