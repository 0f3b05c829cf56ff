/*
 * Keeps editable source nodes' rows in a plain in-memory map keyed by node id.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.types.identifiers.NodeId

class RuntimeTemporaryMemoryProvider {
    private val temporaryEditableSourceNodeMemory = mutableMapOf<NodeId, List<List<Any?>>>()

    fun setTemporaryEditableSourceNodeMemory(nodeId: NodeId, values: List<List<Any?>>) {
        // Overwrites any earlier rows for the same node.
        this.temporaryEditableSourceNodeMemory[nodeId] = values
    }

    fun getTemporaryEditableSourceNodeMemory(nodeId: NodeId): List<List<Any?>>? {
        // Null when nothing was set for the node.
        return this.temporaryEditableSourceNodeMemory[nodeId]
    }
}
