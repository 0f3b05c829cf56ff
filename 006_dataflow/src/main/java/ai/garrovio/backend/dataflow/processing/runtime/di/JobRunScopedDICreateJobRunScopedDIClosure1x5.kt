/*
 * Builds a JobRunInstance for one job-run scope from bindings in a Kodein container. The factory
 * first resolves the scope's DestinationStore and blocks on a coroutine given that store and the
 * default subscription timeout. Only after that returns does it resolve sixteen collaborators and
 * pass them to the JobRunInstance constructor.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore
import ai.garrovio.backend.dataflow.processing.runtime.ExternalJobRunExecutor
import ai.garrovio.backend.dataflow.processing.runtime.JobRunCompiler
import ai.garrovio.backend.dataflow.processing.runtime.JobRunErrorHandler
import ai.garrovio.backend.dataflow.processing.runtime.JobRunInstance
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.LocalJobRunExecutor
import ai.garrovio.backend.dataflow.processing.runtime.NodeQueryExecutor
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeDataImporter
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExternalCallsProcessor
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTableLoader
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeTemporaryMemoryProvider
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.identifiers.JobRunId

import kotlinx.coroutines.runBlocking

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * Stateless singleton whose function type matches a Kodein no-arg binding factory, so it can be
 * registered directly as the JobRunInstance factory in a ScopeContext<JobRunId> scope.
 */
internal object JobRunScopedDICreateJobRunScopedDIClosure1x5 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> JobRunInstance {
    override fun invoke(di: NoArgBindingDI<ScopeContext<JobRunId>>): JobRunInstance =
        with(di) {
            val destinationStore = instance<DestinationStore>()
            // Blocking step on the destination store, bounded by the default subscription timeout
            val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
            // runBlocking holds the calling thread until the block finishes and rethrows anything
            // it throws, so a failure here stops the instance from being created. The timeout is
            // passed as whole milliseconds, so a 30-second Duration becomes 30000.
            runBlocking(block = JobRunScopedDICreateJobRunScopedDIClosure1x5x1(timeout.inWholeMilliseconds, destinationStore))
            // Arguments are positional, so their order must match the constructor's parameter
            // order. Each instance call looks up its type in the job-run scope, and Kodein throws
            // if no binding exists.
            JobRunInstance(
                instance<JobRunDescriptor>(),
                instance<Lifetime>(),
                instance<RuntimeExternalCallsProcessor>(),
                instance<ConnectorProvider>(),
                instance<JobRunTableManager>(),
                instance<RuntimeDataImporter>(),
                instance<JobRunLogRepository>(),
                instance<RuntimeTableLoader>(),
                instance<JobRunStatesManager>(),
                instance<JobRunCompiler>(),
                instance<GraphCompiler>(),
                instance<NodeQueryExecutor>(),
                instance<JobRunErrorHandler>(),
                instance<ExternalJobRunExecutor>(),
                instance<LocalJobRunExecutor>(),
                instance<RuntimeTemporaryMemoryProvider>()
            )
        }
}
