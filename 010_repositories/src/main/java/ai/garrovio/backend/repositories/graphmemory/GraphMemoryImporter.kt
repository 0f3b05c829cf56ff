/*
 * Suspending contract for writing node dictionaries against a flow: create and update return a
 * GraphMemoryId, while updateDictionary takes one dictionary and returns a whole GraphMemory.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.GraphMemoryId

interface GraphMemoryImporter {
    /**
     * The defaults let a caller create with only a flow id, passing an empty dictionary list and
     * null permissions.
     */
    suspend fun create(
        flowId: FlowId,
        dictionaries: List<NodeDictionary> = emptyList(),
        permissions: Permissions? = null
    ): GraphMemoryId

    /**
     * Unlike create, the dictionaries list has no default, so every update call must supply one.
     */
    suspend fun update(
        flowId: FlowId,
        dictionaries: List<NodeDictionary>,
        permissions: Permissions? = null
    ): GraphMemoryId

    suspend fun updateDictionary(flowId: FlowId, dictionary: NodeDictionary, permissions: Permissions? = null): GraphMemory
}
