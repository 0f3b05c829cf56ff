/*
 * Holds the current graph memory and hands out per-node dictionaries from it. updateMemory passes
 * a dictionary to the injected suspend function and replaces the held memory with its result, so
 * later lookups see the new state.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.identifiers.NodeId

data class RuntimeGraphMemoryProvider(
    private val initialMemory: GraphMemory,
    private val updateDictionary: suspend (NodeDictionary) -> GraphMemory
) {
    /**
     * Being outside the constructor, this mutable field plays no part in the data class's equality
     * or hash code.
     */
    private var _memory = initialMemory

    fun getDictionary(nodeId: NodeId): NodeDictionary? {
        return _memory.dictionaryByNodeId(nodeId)
    }

    fun getDictionaryOrEmpty(nodeId: NodeId, columns: List<String>): NodeDictionary {
        // The fallback dictionary is built fresh with the given columns and is not written into
        // memory.
        return this.getDictionary(nodeId) ?: NodeDictionary(nodeId = nodeId, columns = columns.toTypedArray())
    }

    suspend fun updateMemory(dictionary: NodeDictionary) {
        this._memory = this.updateDictionary(dictionary)
    }
}
