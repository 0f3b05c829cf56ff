/*
 * Reads the JobRunId from a job-run binding's scope context.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI

internal object JobRunScopedDICreateJobRunScopedDIClosure1x1 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> JobRunId {
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): JobRunId {
        // Uses no other binding; the id comes straight from the context.
        return singleton.context.id
    }
}
