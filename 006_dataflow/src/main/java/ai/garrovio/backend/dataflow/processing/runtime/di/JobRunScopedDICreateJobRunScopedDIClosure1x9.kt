/*
 * Builds the graph memory provider for one job run scope: it reads the run's JobRunDescriptor from
 * the scoped container, fetches that flow's graph memory through FlowManager, and pairs it with a
 * callback that writes node dictionary changes back for the same flow id.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeGraphMemoryProvider
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal class JobRunScopedDICreateJobRunScopedDIClosure1x9(
    private val flowManager: FlowManager,
) : (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeGraphMemoryProvider {
    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): RuntimeGraphMemoryProvider {
        val jobRunDescriptor: JobRunDescriptor = singleton.instance(tag = null)
        val graphMemory = runBlocking {
            // runBlocking holds the resolving thread until the fetch ends, and withTimeout throws
            // TimeoutCancellationException past the limit, so resolution fails instead of hanging.
            withTimeout(GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT) {
                flowManager.getGraphMemory(jobRunDescriptor.flowId)
            }
        }
        return RuntimeGraphMemoryProvider(
            graphMemory,
            {
                flowManager.updateNodeDictionary(jobRunDescriptor.flowId, it)
            }
        )
    }
}
