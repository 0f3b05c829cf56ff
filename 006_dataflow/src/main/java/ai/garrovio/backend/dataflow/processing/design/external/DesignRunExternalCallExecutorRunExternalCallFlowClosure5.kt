/*
 * A suspend function object taking a progress collector and a failure, matching the shape of a
 * flow error handler; the declaration node is used only to name the failing node in the log.
 */
package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.api.exceptions.AppErrorDetails
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.flows.BatchTaskProgressState

import kotlinx.coroutines.flow.FlowCollector

// Logs a failure of the external calls flow and emits it as an error progress state.
internal class DesignRunExternalCallExecutorRunExternalCallFlowClosure5(
    private val declaration: Node
) : suspend (FlowCollector<BatchTaskProgressState>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<BatchTaskProgressState>,
        e: Throwable
    ) {
        DesignRunExternalCallExecutor.logger.error { "Error in external calls flow for ${declaration.logName()}: ${e.message}" }
        // The throwable is wrapped first as a CommonAppException, then as error details. No row
        // index or total is passed, unlike the error states built from events in
        // ExternalCallProgressFlow.
        val errorState = BatchTaskProgressState.error(
            AppErrorDetails.create(CommonAppException.createFromException(e))
        )
        // Emitting the error instead of rethrowing it lets the downstream collector receive the
        // failure as an ordinary state value.
        collector.emit(errorState)
    }
}
