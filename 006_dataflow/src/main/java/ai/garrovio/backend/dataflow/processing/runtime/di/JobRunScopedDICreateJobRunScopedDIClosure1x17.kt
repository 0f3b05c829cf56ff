/*
 * Supplies a factory function that assembles a RuntimeNodeQueryManager in a job-run-scoped Kodein
 * binding context, pulling all six collaborators from that same context.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object JobRunScopedDICreateJobRunScopedDIClosure1x17 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeNodeQueryManager {
    /**
     * instance() infers each wanted type from its constructor parameter, so reordering these named
     * arguments changes nothing, but changing a parameter's type changes which binding is looked
     * up.
     */
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): RuntimeNodeQueryManager =
        RuntimeNodeQueryManager(
            jobRunId = singleton.instance(),
            dataImageManager = singleton.instance(),
            jrTableManager = singleton.instance(),
            databaseMetaFetcher = singleton.instance(),
            runtimeTemporaryMemoryProvider = singleton.instance(),
            json = singleton.instance(),
        )
}
