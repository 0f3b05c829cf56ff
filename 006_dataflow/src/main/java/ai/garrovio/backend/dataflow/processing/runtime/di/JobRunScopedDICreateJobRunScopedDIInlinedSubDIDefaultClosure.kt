/*
 * Builds the child Kodein container for a single job run and works as the configuration block that
 * DI construction hands its MainBuilder to. invoke first extends the parent container, then
 * attaches the job-run lifetime and registers 21 bindings. Each binding is a singleton scoped to
 * jobRunScope, so every service is tied to the ScopeContext<JobRunId> of one run. Creators with no
 * arguments are referenced as plain values, while the others are built with the repository,
 * managers or descriptor lookup held in this object's constructor.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore
import ai.garrovio.backend.dataflow.processing.runtime.ExternalJobRunExecutor
import ai.garrovio.backend.dataflow.processing.runtime.JobRunCompiler
import ai.garrovio.backend.dataflow.processing.runtime.JobRunErrorHandler
import ai.garrovio.backend.dataflow.processing.runtime.JobRunInstance
import ai.garrovio.backend.dataflow.processing.runtime.LocalJobRunExecutor
import ai.garrovio.backend.dataflow.processing.runtime.NodeQueryExecutor
import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeDataImporter
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExternalCallsProcessor
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeGraphMemoryProvider
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTableLoader
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTemporaryMemoryProvider
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KLogger
import org.kodein.di.Copy
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.scoped
import org.kodein.di.singleton

// Sub-DI of the parent DI holding the bindings that live as long as one job run
class JobRunScopedDICreateJobRunScopedDIInlinedSubDIDefaultClosure(
    private val parentDI: DI, private val copy: Copy,
    private val jobRunScope: LifetimeScope<JobRunId>,
    private val logger: KLogger,
    private val flowManager: FlowManager,
    private val jobRunsRepository: JobRunsRepository,
    private val flowSettingsManager: FlowSettingsManager,
    private val getJobRunDescriptor: suspend (JobRunId) -> JobRunDescriptor
) : (DI.MainBuilder) -> Unit {
    override fun invoke(mainBuilder: DI.MainBuilder) {
        // The parent bindings must be in place before the binds below, because those binds are
        // checked against them. With allowOverride = false, Kodein rejects a bind here for a type
        // the parent already binds rather than replacing it, so adding one of these types to the
        // parent breaks container construction. copy is passed through unchanged from the caller.
        mainBuilder.extend(parentDI, allowOverride = false, copy = copy)
        // Receives the same jobRunScope and logger that the bindings below rely on, and runs after
        // extend but before any bind.
        mainBuilder.scopedJobRunLifetime(jobRunScope, logger)


        with(mainBuilder) {
            // The scoped singleton pattern used by every binding below keeps one instance per
            // ScopeContext<JobRunId> inside jobRunScope. For example, two lookups of
            // JobRunCompiler during the same run return the same object, while a second run gets
            // its own. Kodein creates singletons lazily on first retrieval, so the order of these
            // bind calls does not fix the order in which instances are built.
            bind<JobRunId>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x1
            )

            bind<JobRunCompiler>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x2
            )


            bind<ExternalJobRunExecutor>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x3
            )

            bind<LocalJobRunExecutor>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x4
            )


            bind<JobRunInstance>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x5
            )


            // The graph declaration creator captures flowManager, so the declaration is produced
            // once per run on first request.
            bind<GraphDeclaration>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x6(flowManager)
            )

            // The creator receives jobRunsRepository from the constructor, as the error handler,
            // data importer and FlowSettings creators below also do.
            bind<NodeQueryExecutor>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x7(jobRunsRepository)
            )

            bind<JobRunErrorHandler>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x8(jobRunsRepository)
            )

            bind<RuntimeGraphMemoryProvider>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x9(flowManager)
            )


            bind<RuntimeTemporaryMemoryProvider>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x10
            )


            // FlowSettings is the only binding whose creator takes three captured dependencies:
            // jobRunsRepository, flowManager and flowSettingsManager.
            bind<FlowSettings>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x11(
                    jobRunsRepository, flowManager, flowSettingsManager
                )
            )

            bind<RuntimeExporter>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x12
            )

            // The descriptor comes from the suspending getJobRunDescriptor lambda passed in by the
            // caller. Within one run scope, repeated lookups reuse the first result instead of
            // calling the lambda again.
            bind<JobRunDescriptor>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x13(getJobRunDescriptor)
            )


            bind<JobRunStatesManager>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x14
            )


            bind<DestinationStore>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x15
            )


            bind<RuntimeTableLoader>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x16
            )

            bind<RuntimeNodeQueryManager>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x17
            )

            bind<NodeTableStateManager>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x18
            )


            bind<RuntimeDataImporter>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x19(jobRunsRepository)
            )

            bind<RuntimeExternalCallsProcessor>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x20
            )

            // GraphCompiler is bound after GraphDeclaration but, because creation is lazy, it
            // still only takes flowManager as a captured dependency and resolves anything else
            // when first requested.
            bind<GraphCompiler>() with scoped<ScopeContext<JobRunId>>(jobRunScope).singleton(
                creator = JobRunScopedDICreateJobRunScopedDIClosure1x21(flowManager)
            )

        }
    }
}
