package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateProgress
import ai.garrovio.types.identifiers.DeclaredNodeReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits while the table result is still in progress, reading it again after each delay; gives the last one read.
internal class NodeQueryExecutorCheckNodeDependsOnCorrectNodesClosure3x1(
    private var tableResult: Any?,
    private val nodeTableStateManager: NodeTableStateManager,
    private val nodeReference: DeclaredNodeReference,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(p1: CoroutineScope): Any? {
        while (tableResult is TableStateProgress) {
            NodeQueryExecutor.logger.debug { "Table result is still in progress, wait" }
            delay(500.toDuration(DurationUnit.MILLISECONDS))
            tableResult = nodeTableStateManager.readState(nodeReference)
        }
        return tableResult
    }
}
