package ai.garrovio.external.calls

import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.identifiers.NodeId

/** Where the results of a node's external calls go: the flow's graph and memory, as the run that makes them keeps them. */
interface ExternalCallsFlowManager {
    /** The node [nodeId] as the graph holds it now; null when it is gone or makes no external calls. */
    fun currentNode(nodeId: NodeId): DictionaryProvidingNode?

    /** Commits [graphChanges] (when given) with [memoryChanges], described as [description]. */
    fun updateFlowMemoryWithGraph(description: String, graphChanges: ((GraphTransaction) -> Unit)?, memoryChanges: MemoryChangeSet)

    /** The dictionary of the node [nodeId], empty when it has none. */
    fun findDictionaryById(nodeId: NodeId): NodeDictionary

    fun onApiCallsStart(nodeId: NodeId, updateMode: UpdateMode)

    fun onApiCallsFinish(nodeId: NodeId, dictionary: NodeDictionary)
}
