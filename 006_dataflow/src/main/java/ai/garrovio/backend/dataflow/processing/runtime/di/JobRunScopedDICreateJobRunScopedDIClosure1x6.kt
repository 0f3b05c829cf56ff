/*
 * Builds a job run's GraphDeclaration for a job-run-scoped Kodein binding: it takes the
 * JobRunDescriptor from the binding's DI, then blocks the calling thread on a time-limited
 * suspending load that uses the held FlowManager.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal class JobRunScopedDICreateJobRunScopedDIClosure1x6(private val flowManager: FlowManager) :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> GraphDeclaration {
    override fun invoke(bindingDI: NoArgBindingDI<ScopeContext<JobRunId>>): GraphDeclaration {
        // The type argument is inferred from the declared type, so a JobRunDescriptor binding must
        // be reachable from this scope.
        val jobRunDescriptor: JobRunDescriptor = bindingDI.instance()
        val timeout = GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT
        // Loads the job run's graph, bounded by the sync-server connection timeout
        return runBlocking {
            // If the block outlasts the timeout, withTimeout cancels it and throws
            // TimeoutCancellationException out of runBlocking, so no graph is returned.
            withTimeout(timeout, JobRunScopedDICreateJobRunScopedDIClosure1x6x1x1(flowManager, jobRunDescriptor))
        }
    }
}
