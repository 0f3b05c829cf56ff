package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * Produces a [JobRunDescriptor] in the per-job-run scope. The job run's [JobRunId] is
 * resolved from the DI and the descriptor is fetched under the sync server connection timeout.
 */
internal class JobRunScopedDICreateJobRunScopedDIClosure1x13(
    private val getJobRunDescriptor: suspend (JobRunId) -> JobRunDescriptor,
) : (NoArgBindingDI<ScopeContext<JobRunId>>) -> JobRunDescriptor {
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): JobRunDescriptor {
        return runBlocking {
            withTimeout(GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT) {
                getJobRunDescriptor(singleton.instance<JobRunId>())
            }
        }
    }
}
