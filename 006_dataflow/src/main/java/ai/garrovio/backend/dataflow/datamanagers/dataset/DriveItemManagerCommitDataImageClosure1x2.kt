/*
 * Relays each OperationState<Unit> unchanged to the wrapped collector, so it can be passed
 * wherever a FlowCollector is expected.
 */
package ai.garrovio.backend.dataflow.datamanagers.dataset

import ai.garrovio.tools.coroutines.OperationState
import kotlinx.coroutines.flow.FlowCollector

internal class DriveItemManagerCommitDataImageClosure1x2(private val collector: FlowCollector<OperationState<Unit>>) :
    FlowCollector<OperationState<Unit>> {

    override suspend fun emit(value: OperationState<Unit>) {
        // Suspends until the wrapped collector has handled the value.
        collector.emit(value)
    }
}
