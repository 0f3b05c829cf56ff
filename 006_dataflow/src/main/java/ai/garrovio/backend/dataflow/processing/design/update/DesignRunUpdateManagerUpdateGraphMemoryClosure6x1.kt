package ai.garrovio.backend.dataflow.processing.design.update

import ai.garrovio.graph.flow.GraphMemory

import java.util.concurrent.atomic.AtomicReference

/**
 * Marks the flow as updated and stores the new graph memory through the flow manager.
 */
internal class DesignRunUpdateManagerUpdateGraphMemoryClosure6x1(
    private val updateManager: DesignRunUpdateManager,
    private val newMemory: AtomicReference<GraphMemory?>,
) : suspend () -> GraphMemory {
    override suspend fun invoke(): GraphMemory {
        updateManager.stateController.updatedAtLeastOnce.set(true)
        return updateManager.flowManager.updateGraphMemory(
            updateManager.stateController.flowId,
            newMemory.get()!!,
        )
    }
}
