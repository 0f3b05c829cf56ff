package ai.garrovio.backend.dataflow.datamanagers.dataset

import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.FlowCollector

// Re-emits each state and keeps collecting only while the operation is still in progress.
internal class DriveItemManagerCommitDataImageClosure1x1 :
    suspend (FlowCollector<OperationState<Unit>>, OperationState<Unit>) -> Boolean {

    override suspend operator fun invoke(
        collector: FlowCollector<OperationState<Unit>>,
        operationState: OperationState<Unit>,
    ): Boolean {
        collector.emit(operationState)
        return operationState.isProgress
    }
}
