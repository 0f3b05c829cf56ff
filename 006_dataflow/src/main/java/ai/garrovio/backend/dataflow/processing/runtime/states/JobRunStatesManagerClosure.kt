package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.graph.run.api.JobRunState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

// Marks the job run as cancelled, bounded by the given timeout
class JobRunStatesManagerClosure(private val timeout: Long, private val manager: JobRunStatesManager): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withTimeout(timeout) {
            manager.setJobRunState(JobRunState.Cancelled)
        }
    }
}
