package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.types.api.flows.BatchTaskProgressState

import kotlinx.coroutines.flow.FlowCollector

// Emits each state and keeps collecting until a finished state has been emitted.
internal class DesignRunExternalCallExecutorRunExternalCallFlowClosure6 :
    suspend (FlowCollector<BatchTaskProgressState>, BatchTaskProgressState) -> Boolean {
    override suspend fun invoke(
        collector: FlowCollector<BatchTaskProgressState>,
        state: BatchTaskProgressState
    ): Boolean {
        collector.emit(state)
        return !state.finished
    }
}
