/*
 * Supplies a factory function that builds a RuntimeTableLoader inside a Kodein binding context
 * tied to a ScopeContext keyed by JobRunId, so all six dependencies come from that job-run scope's
 * bindings.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTableLoader
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object JobRunScopedDICreateJobRunScopedDIClosure1x16 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeTableLoader {
    /**
     * Each instance() call picks its binding by the declared type of the matching constructor
     * parameter.
     */
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): RuntimeTableLoader = RuntimeTableLoader(
        lifetime = singleton.instance(),
        jobRunDescriptor = singleton.instance(),
        connectorProvider = singleton.instance(),
        jobRunTableManager = singleton.instance(),
        fileContentRegistry = singleton.instance(),
        dataImporter = singleton.instance()
    )
}
