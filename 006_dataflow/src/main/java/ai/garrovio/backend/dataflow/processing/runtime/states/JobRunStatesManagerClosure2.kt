package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.graph.run.api.JobRunState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

// Reads the stored job run state within the given timeout, falling back to Starting
class JobRunStatesManagerClosure2(private val timeout: Long, private val manager: JobRunStatesManager) : suspend (CoroutineScope) -> JobRunState {
    override suspend fun invoke(scope: CoroutineScope) = withTimeout(timeout) {
        manager.jobRunsRepository.getState(manager.jobRunId) ?: JobRunState.Starting
    }
}
