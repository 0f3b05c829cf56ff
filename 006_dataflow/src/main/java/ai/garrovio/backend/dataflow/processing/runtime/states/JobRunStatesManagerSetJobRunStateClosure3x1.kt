/*
 * Suspend callback that stores one fixed JobRunState for the manager's job run through the
 * manager's jobs repository.
 */
package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.graph.run.api.JobRunState

internal class JobRunStatesManagerSetJobRunStateClosure3x1(private val manager: JobRunStatesManager,
                                               private val newState: JobRunState): suspend (Int) -> Unit {
    /**
     * The index argument is ignored, so every call writes the same state.
     */
    override suspend fun invoke(index: Int) {
        manager.jobRunsRepository.newState(manager.jobRunId, newState)
    }
}
