/*
 * Supplies a factory function for a job-run-scoped Kodein binding that yields a
 * NodeTableStateManager.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI

internal object JobRunScopedDICreateJobRunScopedDIClosure1x18 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> NodeTableStateManager {
    /**
     * The context goes unused: the manager takes no arguments and resolves no other binding.
     */
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): NodeTableStateManager =
        NodeTableStateManager()
}
