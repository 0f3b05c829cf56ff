/*
 * A suspending function that polls the captured table result: while it is a TableStateProgress, it
 * logs a debug message through NodeQueryExecutor's logger and waits 500 ms before checking again.
 * Any other value, null included, returns at once.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateProgress
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits while the table result is still in progress.
internal class NodeQueryExecutorCheckNodeDependsOnCorrectNodesClosure3x1(private val tableResult: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        while (tableResult is TableStateProgress) {
            NodeQueryExecutor.logger.debug { "Table result is still in progress, wait" }
            delay(500.toDuration(DurationUnit.MILLISECONDS))
        }
    }
}
