package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.lastOrNull
import org.kodein.di.DI
import org.kodein.di.instance

/** Waits for the job run of [jobRunInstance] to end, then disposes of its [container]. */
internal class JobRunsProviderSetupOnFinishClosure(
    private val jobRunInstance: JobRunInstance,
    private val container: DI,
    private val provider: JobRunsProvider,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val statesManager: JobRunStatesManager by container.instance()
        // lastOrNull suspends until the state flow completes and gives null when no state was
        // sent.
        val finalState = statesManager.subscribeStateChange().lastOrNull()
        // the states manager stores each state in a coroutine of the run's scope, which disposing of the container
        // cancels: the final state is stored before, so that a finished run is never taken for the current one
        finalState?.jobRunState?.takeIf { it.isFinished }?.let { runCatching { statesManager.jobRunsRepository.newState(statesManager.jobRunId, it) } }
        JobRunsProvider.logger.info { "JobRun ${jobRunInstance.jobRunId.display()} ended: ${finalState?.jobRunState}" }
        // The run is finished with the provider in every case, even with no final state.
        provider.finishJobRun(jobRunInstance.jobRunId)
    }
}
