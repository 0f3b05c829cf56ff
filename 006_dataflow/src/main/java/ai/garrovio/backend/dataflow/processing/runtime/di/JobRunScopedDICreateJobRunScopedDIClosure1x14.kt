/*
 * Builds a JobRunStatesManager for one job run when the per-job-run DI scope asks for one. It
 * takes the Lifetime, JobRunId and JobRunsRepository bindings from that scope's context and passes
 * them to the constructor.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * Produces a [JobRunStatesManager] in the per-job-run scope. Dependencies ([Lifetime],
 * [JobRunId], [JobRunsRepository]) are resolved from the DI.
 */
internal object JobRunScopedDICreateJobRunScopedDIClosure1x14 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> JobRunStatesManager {
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): JobRunStatesManager {
        val lifetime = singleton.instance<Lifetime>()
        val jobRunId = singleton.instance<JobRunId>()
        val jobRunsRepository = singleton.instance<JobRunsRepository>()

        // Each invoke constructs a new manager. The arguments follow the constructor's positional
        // order.
        return JobRunStatesManager(
            lifetime,
            jobRunId,
            jobRunsRepository,
        )
    }
}
