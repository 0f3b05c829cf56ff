package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.graph.flow.FlowGraphWithMemory
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Loads the flow graph with its memory for the instance's flow, failing if it takes longer than [timeout].
 */
class DesignRunInstanceClosure(
    private val timeout: Duration,
    private val instance: DesignRunInstance,
) : suspend (CoroutineScope) -> FlowGraphWithMemory {
    override suspend fun invoke(scope: CoroutineScope): FlowGraphWithMemory =
        withTimeout(timeout) {
            instance.flowManager.getFlowGraphWithMemory(instance.flowId)
        }
}
