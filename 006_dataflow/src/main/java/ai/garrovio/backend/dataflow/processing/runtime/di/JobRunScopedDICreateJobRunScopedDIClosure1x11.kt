/*
 * Supplies the FlowSettings of a job run to a job-run scoped Kodein binding. It takes the run's
 * descriptor from the scope and passes it, with the repository and two managers held by this
 * instance, to JobRunScopedDICreateJobRunScopedDIClosure1x11x1x1. That block then runs under a
 * timeout inside runBlocking.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.JobRunId

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal class JobRunScopedDICreateJobRunScopedDIClosure1x11(
    private val jobRunsRepository: JobRunsRepository,
    private val flowManager: FlowManager,
    private val flowSettingsManager: FlowSettingsManager,
) : (NoArgBindingDI<ScopeContext<JobRunId>>) -> FlowSettings {
    // Loads the flow settings of the job run synchronously, bounded by the sync server timeout.
    override fun invoke(scope: NoArgBindingDI<ScopeContext<JobRunId>>): FlowSettings =
        with(scope) {
            // The explicit JobRunDescriptor type is what tells instance() which binding to
            // resolve.
            val jobRunDescriptor: JobRunDescriptor = instance()
            val timeout = GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT
            // runBlocking is needed because invoke is not suspending, so the resolving thread
            // waits here until the block ends.
            runBlocking {
                // If the timeout expires, withTimeout throws TimeoutCancellationException out of
                // invoke, and the lookup fails with no FlowSettings.
                withTimeout(
                    timeout,
                    JobRunScopedDICreateJobRunScopedDIClosure1x11x1x1(
                        jobRunsRepository,
                        jobRunDescriptor,
                        flowManager,
                        flowSettingsManager,
                    ),
                )
            }
        }
}
