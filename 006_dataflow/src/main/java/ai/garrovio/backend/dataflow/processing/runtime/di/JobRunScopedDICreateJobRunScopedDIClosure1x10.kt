/*
 * Supplies a RuntimeTemporaryMemoryProvider for a job-run binding without reading the binding
 * context.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTemporaryMemoryProvider
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI

internal object JobRunScopedDICreateJobRunScopedDIClosure1x10 :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeTemporaryMemoryProvider {
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): RuntimeTemporaryMemoryProvider {
        // Builds a new provider on every call, so any reuse per job run comes from the binding
        // that invokes this.
        return RuntimeTemporaryMemoryProvider()
    }
}
