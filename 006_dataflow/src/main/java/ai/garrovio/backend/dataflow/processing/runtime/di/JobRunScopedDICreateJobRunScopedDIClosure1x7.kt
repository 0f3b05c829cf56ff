/*
 * Creates a NodeQueryExecutor for a job-run-scoped Kodein binding; most constructor arguments come
 * from the binding's DI, and the held JobRunsRepository fills the log-repository slot.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.NodeQueryExecutor
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal class JobRunScopedDICreateJobRunScopedDIClosure1x7(
    private val jobRunsRepository: JobRunsRepository
) : (NoArgBindingDI<ScopeContext<JobRunId>>) -> NodeQueryExecutor {
    override fun invoke(bindingDI: NoArgBindingDI<ScopeContext<JobRunId>>): NodeQueryExecutor {
        // Each bindingDI.instance() infers its type from the matching NodeQueryExecutor parameter,
        // so every such parameter type needs a binding visible here. The cast throws
        // ClassCastException if jobRunsRepository does not also implement JobRunLogRepository.
        return NodeQueryExecutor(
            bindingDI.instance(),
            bindingDI.instance(),
            bindingDI.instance(),
            bindingDI.instance(),
            bindingDI.instance(),
            jobRunsRepository as JobRunLogRepository,
            bindingDI.instance(),
            bindingDI.instance()
        )
    }
}
