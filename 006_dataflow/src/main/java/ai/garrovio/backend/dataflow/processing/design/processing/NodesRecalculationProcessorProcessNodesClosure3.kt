/*
 * A suspending block that ignores its scope argument and only waits for the given job.
 */
package ai.garrovio.backend.dataflow.processing.design.processing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class NodesRecalculationProcessorProcessNodesClosure3(
    private val job: Job,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // join waits for completion of any kind and does not rethrow the job's failure.
        job.join()
    }
}
