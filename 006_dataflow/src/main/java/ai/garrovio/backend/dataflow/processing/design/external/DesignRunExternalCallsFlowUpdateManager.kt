/*
 * Adapts the design run's state controller and update manager to the ExternalCallsFlowManager
 * interface. External call processing reads nodes from the current graph declaration and
 * dictionaries from graph memory, and writes its results back through the update manager. When a
 * node's calls finish, its dictionary goes through updateFlowMemoryWithGraph as a memory-only
 * change.
 */
package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.external.calls.ExternalCallsFlowManager
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.identifiers.NodeId

class DesignRunExternalCallsFlowUpdateManager(
    private val stateController: DesignRunStateController,
    private val updates: DesignRunUpdateManager,
) : ExternalCallsFlowManager {

    /**
     * Returns null both when the id is unknown and when the node exists but is not a
     * DictionaryProvidingNode, because of the safe cast.
     */
    override fun currentNode(nodeId: NodeId): DictionaryProvidingNode? {
        return stateController.graphDeclaration.nodeByIdOrNull(nodeId) as? DictionaryProvidingNode
    }

    override fun updateFlowMemoryWithGraph(
        description: String,
        graphChanges: ((GraphTransaction) -> Unit)?,
        memoryChanges: MemoryChangeSet
    ) {
        // A graph edit takes priority and is committed together with the memory changes. Only when
        // there is no graph edit does memory go through updateGraphMemory. No graph edit and an
        // empty change set means nothing happens.
        if (graphChanges != null) {
            updates.commitGraphTransactionBuilderWithMemory(
                description,
                graphChanges,
                memoryChanges
            )
        } else if (memoryChanges.isNotEmpty()) {
            updates.updateGraphMemory(
                listOf(memoryChanges)
            )
        }
    }

    /**
     * The return type is non-null, so callers always get a dictionary from the or-empty memory
     * lookup.
     */
    override fun findDictionaryById(nodeId: NodeId): NodeDictionary {
        return stateController.graphMemory.dictionaryByNodeIdOrEmpty(nodeId)
    }

    /**
     * Nothing is recorded at start; only the finish callback writes to memory.
     */
    override fun onApiCallsStart(nodeId: NodeId, updateMode: UpdateMode) {}

    /**
     * Null graph changes route the dictionary to the memory-only branch, which is skipped if the
     * change set is empty.
     */
    override fun onApiCallsFinish(nodeId: NodeId, dictionary: NodeDictionary) {
        updateFlowMemoryWithGraph(
            description = "Finish node filling",
            graphChanges = null,
            memoryChanges = MemoryChangeSet(dictionary)
        )
    }

}
