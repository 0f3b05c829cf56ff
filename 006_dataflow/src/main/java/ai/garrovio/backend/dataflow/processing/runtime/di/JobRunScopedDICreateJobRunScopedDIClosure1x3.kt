/*
 * Builds the ExternalJobRunExecutor for one job run from the job-run-scoped Kodein context, as a
 * function value that a binding can use as its factory body. The run's id and flow id are read
 * from the JobRunDescriptor bound in that scope. Every other constructor argument is resolved from
 * the same context by its type alone. All lookups happen each time invoke runs, so each of these
 * types must be bound where this scope can see it, or resolution fails at that call.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.processing.runtime.DestinationStore
import ai.garrovio.backend.dataflow.processing.runtime.ExternalJobRunExecutor
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.NodeQueryExecutor
import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import kotlinx.serialization.json.Json

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object JobRunScopedDICreateJobRunScopedDIClosure1x3 : (NoArgBindingDI<ScopeContext<JobRunId>>) -> ExternalJobRunExecutor {

    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): ExternalJobRunExecutor {
        // Only the descriptor's id and flowId are used; the descriptor itself is not passed to the
        // executor.
        val jobRunDescriptor: JobRunDescriptor = singleton.instance()
        val jobRunId = jobRunDescriptor.id
        val flowId = jobRunDescriptor.flowId

        val runtimeNodeQueryManager: RuntimeNodeQueryManager = singleton.instance()
        val jobRunTableManager: JobRunTableManager = singleton.instance()
        val nodeTableStateManager: NodeTableStateManager = singleton.instance()
        val jobRunLogRepository: JobRunLogRepository = singleton.instance()
        val jobRunStatesManager: JobRunStatesManager = singleton.instance()
        val nodeQueryExecutor: NodeQueryExecutor = singleton.instance()
        val destinationStore: DestinationStore = singleton.instance()
        val runtimeExporter: RuntimeExporter = singleton.instance()
        val json: Json = singleton.instance()
        val graphDeclaration: GraphDeclaration = singleton.instance()

        // Arguments are positional, so their order must match the ExternalJobRunExecutor
        // constructor's parameter order.
        return ExternalJobRunExecutor(
            jobRunId,
            flowId,
            runtimeNodeQueryManager,
            jobRunTableManager,
            nodeTableStateManager,
            jobRunLogRepository,
            jobRunStatesManager,
            nodeQueryExecutor,
            destinationStore,
            runtimeExporter,
            json,
            graphDeclaration
        )
    }
}
