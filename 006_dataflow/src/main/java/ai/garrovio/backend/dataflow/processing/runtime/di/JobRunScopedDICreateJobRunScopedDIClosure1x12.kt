/*
 * Builds a RuntimeExporter for a job-run scoped Kodein binding, taking every constructor argument
 * from the scope.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * An object holds no state, so one shared instance serves every job run.
 */
internal object JobRunScopedDICreateJobRunScopedDIClosure1x12 :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeExporter {
    // Every constructor argument is resolved from the job-run scoped container.
    override fun invoke(scope: NoArgBindingDI<ScopeContext<JobRunId>>): RuntimeExporter =
        with(scope) {
            // Each instance() infers its type from the parameter at that position, so two
            // parameters of the same type depend on argument order.
            RuntimeExporter(
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
            )
        }
}
