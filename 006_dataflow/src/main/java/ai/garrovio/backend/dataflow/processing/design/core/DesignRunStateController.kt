/*
 * Holds one flow's design-run state in an atomic reference, along with a task queue and a buffered
 * shared flow for graph change sets. The state must be assigned through the setter before any read
 * or update, or those calls throw IllegalStateException. Reads take one snapshot per call, while
 * updateState swaps in a new state atomically.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.backend.common.tools.TaskQueue
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.FlowId
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

class DesignRunStateController(
    val flowId: FlowId,
    lifetime: Lifetime,
    val coroutineScope: CoroutineScope,
    val isTest: AtomicBoolean = AtomicBoolean(false)
) {
    /**
     * Starts out null, and both the getter and updateState reject that null with checkNotNull.
     */
    private val _state = AtomicReference<DesignRunInstanceState>()

    val flowIdDisplayString = flowId.display()

    val updatedAtLeastOnce = AtomicBoolean(false)

    val asyncUpdateTaskQueue = TaskQueue(lifetime, "DesignRunInstanceTaskQueue($flowIdDisplayString)")

    /**
     * Emitters can run up to 64 change sets ahead of slow subscribers before they must suspend.
     */
    val flowGraphChangedQueue = MutableSharedFlow<GraphAndMemoryChangeSet>(extraBufferCapacity = 64)

    var state: DesignRunInstanceState
        get() {
            return checkNotNull(_state.get()) {
                "State not initialized for $flowIdDisplayString"
            }
        }
        set(value) {
            _state.set(value)
        }

    /**
     * Read state with a transformation.
     * The block receives the current state and returns a transformed value.
     */
    fun <T> readState(block: (DesignRunInstanceState) -> T): T {
        return block(state)
    }

    /**
     * Atomically update state.
     * The block receives the current state and returns the new state.
     */
    fun updateState(block: (DesignRunInstanceState) -> DesignRunInstanceState) {
        // updateAndGet may run the block more than once if another thread changes the state at the
        // same time, so the block should have no side effects.
        _state.updateAndGet { current ->
            checkNotNull(current) { "State not initialized for $flowIdDisplayString" }
            block(current)
        }
    }

    /**
     * Each of these getters takes a fresh snapshot, so two of them may see different states; to
     * get a consistent view, read several fields inside one readState call.
     */
    val compiledGraph: CompiledGraph get() = readState { it.compiledGraph }
    val graphDeclaration: GraphDeclaration get() = readState { it.flowState.flowGraph.graph }
    val graphMemory: GraphMemory get() = readState { it.flowState.memory }
    val flowState: FlowGraphWithMemory get() = readState { it.flowState }
}
