/*
 * Builds a RuntimeDataImporter as the creation function of a Kodein no-argument binding whose
 * context is a ScopeContext of JobRunId. It takes seven collaborators from the container by type.
 * Only the runs repository comes from outside the container.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datasource.DataExtractor
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeDataImporter
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * Keeps the runs repository given at construction, and every invocation passes that same object
 * instead of looking one up.
 */
internal class JobRunScopedDICreateJobRunScopedDIClosure1x19(private val jobRunsRepository: JobRunsRepository) :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeDataImporter {

    /**
     * Each instance<T>() call resolves by its type argument, so a missing binding fails here,
     * before any importer is built.
     */
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): RuntimeDataImporter = with(singleton) {
        // The arguments are positional, so their order must match the RuntimeDataImporter
        // constructor. The cast throws ClassCastException if the repository's class does not
        // implement JobRunLogRepository.
        RuntimeDataImporter(
            instance<JobRunDescriptor>(),
            instance<FlowSettings>(),
            instance<DataImporter>(),
            // the runs repository is also used as the run log repository
            jobRunsRepository as JobRunLogRepository,
            instance<DataExtractor>(),
            instance<JobRunStatesManager>(),
            instance<GraphDeclaration>(),
            instance<DestinationStore>()
        )
    }
}
