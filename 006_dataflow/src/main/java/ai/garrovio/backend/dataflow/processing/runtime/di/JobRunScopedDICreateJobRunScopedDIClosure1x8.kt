/*
 * Creates a JobRunErrorHandler for a job-run-scoped Kodein binding, taking its first and last
 * arguments from the binding's DI and the held JobRunsRepository as its log repository.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.JobRunErrorHandler
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal class JobRunScopedDICreateJobRunScopedDIClosure1x8(
    private val jobRunsRepository: JobRunsRepository
) : (NoArgBindingDI<ScopeContext<JobRunId>>) -> JobRunErrorHandler {
    override fun invoke(bindingDI: NoArgBindingDI<ScopeContext<JobRunId>>): JobRunErrorHandler {
        // The cast succeeds only when jobRunsRepository also implements JobRunLogRepository;
        // otherwise each invocation throws ClassCastException.
        return JobRunErrorHandler(
            bindingDI.instance(),
            jobRunsRepository as JobRunLogRepository,
            bindingDI.instance()
        )
    }
}
