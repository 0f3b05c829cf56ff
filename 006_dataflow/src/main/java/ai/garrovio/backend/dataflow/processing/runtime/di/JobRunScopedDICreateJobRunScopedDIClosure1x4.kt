/*
 * Builds the LocalJobRunExecutor for one job run, as a Kodein binding whose context is a
 * ScopeContext keyed by JobRunId. The invoke method first reads the JobRunDescriptor from the
 * container and takes the run id, flowId and permissions from it. It then resolves every other
 * collaborator by type from the same binding DI. Finally it passes them all, in a fixed order, to
 * the executor's constructor, so which instances are shared depends on how each type is bound in
 * this scope.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore
import ai.garrovio.backend.dataflow.processing.runtime.JobRunErrorHandler
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.LocalJobRunExecutor
import ai.garrovio.backend.dataflow.processing.runtime.NodeQueryExecutor
import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeDataImporter
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExternalCallsProcessor
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// Singleton binding that builds the LocalJobRunExecutor for a job run scope.
internal object JobRunScopedDICreateJobRunScopedDIClosure1x4 :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> LocalJobRunExecutor {
    /**
     * Each instance<T>() call asks the container for a binding of exactly that type, and any
     * lookup that cannot be satisfied stops construction before the executor exists.
     */
    override fun invoke(p1: NoArgBindingDI<ScopeContext<JobRunId>>): LocalJobRunExecutor {
        // The descriptor is fetched once and reused, so id, flowId and permissions are guaranteed
        // to describe the same job run.
        val jobRunDescriptor = p1.instance<JobRunDescriptor>()
        val id = jobRunDescriptor.id
        val flowId = jobRunDescriptor.flowId
        val graphCompiler = p1.instance<GraphCompiler>()

        val runtimeQueryManager = p1.instance<RuntimeNodeQueryManager>()
        val jobRunTableManager = p1.instance<JobRunTableManager>()
        val nodeTableStateManager = p1.instance<NodeTableStateManager>()
        val jobRunStatesManager = p1.instance<JobRunStatesManager>()
        val nodeQueryExecutor = p1.instance<NodeQueryExecutor>()
        val runtimeErrorHandler = p1.instance<JobRunErrorHandler>()
        val runtimeDataImporter = p1.instance<RuntimeDataImporter>()
        val destinationStore = p1.instance<DestinationStore>()
        val flowManager = p1.instance<FlowManager>()
        val jobRunLogRepository = p1.instance<JobRunLogRepository>()
        val connectorProvider = p1.instance<ConnectorProvider>()
        val externalCallsProcessor = p1.instance<RuntimeExternalCallsProcessor>()
        val runtimeExporter = p1.instance<RuntimeExporter>()

        // Arguments are positional and must match the constructor's parameter order; swapping two
        // parameters of the same type would still compile but wire the wrong dependency.
        return LocalJobRunExecutor(
            id,
            flowId,
            graphCompiler,
            runtimeQueryManager,
            jobRunTableManager,
            nodeTableStateManager,
            jobRunStatesManager,
            nodeQueryExecutor,
            runtimeErrorHandler,
            runtimeDataImporter,
            destinationStore,
            flowManager,
            jobRunLogRepository,
            connectorProvider,
            externalCallsProcessor,
            runtimeExporter,
            jobRunDescriptor.permissions,
        )
    }
}
