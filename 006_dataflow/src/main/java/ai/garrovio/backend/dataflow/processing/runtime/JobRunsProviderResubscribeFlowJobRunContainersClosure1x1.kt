/*
 * Takes a list of per-job-run DI containers, pulls the JobRunInstance out of each one, and keeps
 * the runs whose flowJobId matches the given flow job. For each kept run, it forwards the
 * provider's state-change stream into a shared flow. The forwarding runs one run at a time,
 * because collect suspends until its upstream flow completes. A run later in the list is therefore
 * forwarded only after the stream of the run before it has ended.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.types.identifiers.FlowJobId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

import org.kodein.di.DI
import org.kodein.di.instance

internal class JobRunsProviderResubscribeFlowJobRunContainersClosure1x1(
    private val containers: List<DI>,
    private val flowJobId: FlowJobId,
    private val provider: JobRunsProvider,
    private val flow: MutableSharedFlow<JobRunDescriptor>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The map on the list is eager, so every container is queried for its JobRunInstance
        // before any filtering happens.
        containers.map { jobRunDI ->
            val jobRunInstance: JobRunInstance by jobRunDI.instance()
            // Reading the delegated property here triggers the Kodein lookup, so a container with
            // no JobRunInstance binding fails at this read.
            jobRunInstance
        }.filter { jobRun ->
            jobRun.flowJobId == flowJobId
        }.forEach { jobRun ->
            provider.subscribeJobRunStateChange(jobRun.jobRunId).collect(flow)
        }
    }
}
