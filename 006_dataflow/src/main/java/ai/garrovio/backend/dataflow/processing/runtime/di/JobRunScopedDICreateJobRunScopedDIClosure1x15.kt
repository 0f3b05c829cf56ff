/*
 * Builds a DestinationStore for one job run inside the per-job-run DI scope. It resolves the
 * JobRunId, the JobRunsRepository and the JobRunStatesManager that the closure above produces, so
 * the store and the states manager are wired from the same scope.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * Produces a [DestinationStore] in the per-job-run scope. Dependencies ([JobRunId],
 * [JobRunsRepository], [JobRunStatesManager]) are resolved from the DI.
 */
internal object JobRunScopedDICreateJobRunScopedDIClosure1x15 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> DestinationStore {
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): DestinationStore {
        val jobRunId = singleton.instance<JobRunId>()
        val jobRunsRepository = singleton.instance<JobRunsRepository>()
        // This lookup runs the JobRunStatesManager binding, so that binding must exist in the same
        // container or resolution fails.
        val jobRunStatesManager = singleton.instance<JobRunStatesManager>()

        return DestinationStore(
            jobRunId,
            jobRunsRepository,
            jobRunStatesManager,
        )
    }
}
