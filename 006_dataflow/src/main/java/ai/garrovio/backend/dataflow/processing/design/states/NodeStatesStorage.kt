/*
 * Keeps an in-memory record of per-node processing states, with every read and write made under
 * one ReentrantLock. Current states are keyed by node id alone, while the last Ok or Error state
 * and the refresh flags are keyed by the full declared reference. The stale and fetching
 * transitions derive the new state from the stored one, or build a fresh one when none exists. Set
 * caches final states and clears refresh flags, and the read methods hand out copies taken under
 * the lock.
 */
package ai.garrovio.backend.dataflow.processing.design.states

import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.FetchingNodeState
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.graph.OkNodeState
import ai.garrovio.types.graph.StaleNodeState
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class NodeStatesStorage {
    /**
     * Holds the last Ok or Error state per reference, which set stores, and which setFetching or
     * removePreviousFinalStates drops, so getCached can return it beside an in-progress state.
     */
    private val previousFinalStates = mutableMapOf<DeclaredNodeReference, NodeState>()
    private val nodeStates = mutableMapOf<NodeId, NodeState>()
    /**
     * A flag stays until set stores an Ok or Error state for the same reference, or until remove
     * or resetAll clears it.
     */
    private val refreshNode = mutableSetOf<DeclaredNodeReference>()
    private val lock = ReentrantLock()

    companion object {
        val logger = KotlinLogging.logger {}
    }

    fun isStale(nodeReference: DeclaredNodeReference): Boolean =
        lock.withLock { nodeStates[nodeReference.nodeId] is StaleNodeState }

    fun setStale(nodeReference: DeclaredNodeReference): StaleNodeState = lock.withLock {
        val currentState = nodeStates[nodeReference.nodeId] ?: NodeState.staleState(
            nodeReference.nodeId,
            nodeReference.nodeHash
        )
        // A freshly built stale state also goes through setStale, so both paths apply the same
        // hash update.
        val newState = currentState.setStale(nodeReference.nodeHash)
        nodeStates[nodeReference.nodeId] = newState
        newState
    }

    fun removePreviousFinalStates(nodeReference: DeclaredNodeReference): Unit =
        lock.withLock { previousFinalStates.remove(nodeReference) }

    fun remove(nodeId: NodeId) {
        lock.withLock {
            // Filtering into a list before removing avoids changing the map during its own
            // iteration, and it drops every reference with this id, whatever its hash.
            previousFinalStates.keys.filter { it.nodeId == nodeId }.forEach { previousFinalStates.remove(it) }
            refreshNode.filter { it.nodeId == nodeId }.forEach { refreshNode.remove(it) }
            nodeStates.remove(nodeId)
        }
    }

    fun isFetching(nodeReference: DeclaredNodeReference): Boolean =
        lock.withLock { nodeStates[nodeReference.nodeId] is FetchingNodeState }

    fun setFetching(nodeReference: DeclaredNodeReference, estimatedRowsCount: String? = null): FetchingNodeState =
        lock.withLock {
            logger.debug { "Set fetching state for: $nodeReference" }
            // Starting a fetch discards the previous final result for this exact reference.
            previousFinalStates.remove(nodeReference)
            val currentState =
                nodeStates[nodeReference.nodeId] ?: NodeState.fetchingState(
                    nodeReference.nodeId,
                    nodeReference.nodeHash,
                    estimatedRowsCount
                )
            val newState = currentState.setFetching(nodeReference.nodeHash, estimatedRowsCount)
            nodeStates[nodeReference.nodeId] = newState
            newState
        }


    fun initStates(nodeReferences: List<DeclaredNodeReference>) = lock.withLock {
        nodeReferences.forEach { nodeReference ->
            val currentState =
                nodeStates[nodeReference.nodeId] ?: NodeState.staleState(nodeReference.nodeId, nodeReference.nodeHash)
            val newState = currentState.setStale(nodeReference.nodeHash)
            nodeStates[nodeReference.nodeId] = newState
        }
    }

    fun allStates(): List<NodeState> = lock.withLock { nodeStates.values.toList() }

    fun set(nodeReference: DeclaredNodeReference, newState: NodeState) {
        lock.withLock {
            // An equal state returns early, which skips rewriting the cache and leaves any refresh
            // flag in place; the non-local return still releases the lock.
            if (nodeStates[nodeReference.nodeId] == newState) return
            nodeStates[nodeReference.nodeId] = newState
            when (newState) {
                is ErrorNodeState, is OkNodeState -> {
                    previousFinalStates[nodeReference] = newState
                    refreshNode.remove(nodeReference)
                }
                else -> {}
            }
        }
    }

    fun alreadySet(nodeReference: DeclaredNodeReference, newState: NodeState): Boolean =
        lock.withLock { nodeStates[nodeReference.nodeId] == newState }

    /**
     * Each referenceId is paired with its state, or with null when none is stored.
     */
    fun getAll(nodeId: Iterable<CompiledNodeReferenceBase>): List<Pair<NodeId, NodeState?>> =
        lock.withLock { nodeId.map { it.referenceId to nodeStates[it.referenceId] } }

    fun getOrNull(nodeId: NodeId): NodeState? = lock.withLock { nodeStates[nodeId] }

    fun resetAll() {
        lock.withLock {
            previousFinalStates.clear()
            nodeStates.clear()
            refreshNode.clear()
        }
    }

    fun explicitlySetRefreshStateNode(nodeReference: DeclaredNodeReference): Unit = lock.withLock {
        refreshNode.add(nodeReference)
    }

    fun isNodeShouldBeRefreshed(nodeReference: DeclaredNodeReference) = lock.withLock {
        refreshNode.contains(nodeReference)
    }

    /**
     * The list is copied under the lock and the flow is built after the lock is released, so
     * collectors work on a snapshot and never hold the lock.
     */
    fun allStatesAsFlow(): Flow<NodeState> = lock.withLock {
        nodeStates.values.toList()
    }.asFlow()

    fun getCached(declaredNodeReference: DeclaredNodeReference): StatePair =
        lock.withLock {
            // The stale fallback is not stored, so this read leaves the map unchanged.
            val nodeState =
                nodeStates[declaredNodeReference.nodeId] ?: NodeState.staleState(
                    declaredNodeReference.nodeId,
                    declaredNodeReference.nodeHash
                )

            val previousFinaState =
                previousFinalStates[declaredNodeReference]
            StatePair(
                nodeState,
                previousFinaState
            )
        }

    /**
     * toMap copies the entries, so callers can iterate them without the lock.
     */
    fun getSnapshot(): Map<NodeId, NodeState> = lock.withLock { nodeStates.toMap() }

}
