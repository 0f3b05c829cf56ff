package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo
import ai.garrovio.types.identifiers.JobRunId
import java.util.concurrent.atomic.AtomicReference

/**
 * The descriptor of the job run [jobRunId] in the progress state it gets: [jobRunDescriptor] with the new state
 * while the run goes on, the stored descriptor once it ended; both with the run's plan, read once it is known.
 * The state is stored apart from this event, and may not be stored yet, so the descriptor takes the event's state.
 */
internal class JobRunsProviderSubscribeJobRunStateChangeClosure2(
    private val provider: JobRunsProvider,
    private val jobRunId: JobRunId,
    private val runPlan: AtomicReference<List<JobRunPlanInfo>?>,
    private val jobRunDescriptor: JobRunDescriptor,
) : suspend (JobRunProgressStateInfo) -> JobRunDescriptor {
    /**
     * The run's plan is cached in [runPlan] and shared across calls, so it is read from the
     * provider only while it is still unknown.
     */
    override suspend fun invoke(state: JobRunProgressStateInfo): JobRunDescriptor {
        // A null or empty cached plan counts as unknown: the provider is asked again and its
        // answer replaces the cached one, even if that answer is empty too.
        val plan = runPlan.get().takeUnless { it.isNullOrEmpty() }
            ?: provider.getRunPlan(jobRunId).also { runPlan.set(it) }
        // Once the run has finished, the stored descriptor is read again so its final fields are
        // used; while the run goes on, the descriptor given at subscription is reused.
        val descriptor = if (state.jobRunState.isFinished) provider.getJobRunDescriptor(jobRunId) else jobRunDescriptor
        // The state always comes from the event, because the stored one may still lag behind.
        return descriptor.copy(state = state.jobRunState, runPlan = plan)
    }
}
