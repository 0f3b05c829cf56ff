/*
 * Declares the contract for writing flows: create returns the new FlowId, and each updateFlow
 * returns a FlowVersionId for the updated flow.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declarations.DraftNode
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId

/**
 * Only name and description are required by create, so a flow may start with no nodes, no draft
 * nodes, and null settings and permissions; updateFlow's async defaults to true.
 */
interface FlowsImporter {

    /**
     * Create a new flow with these nodes.
     */
    suspend fun create(
        name: String,
        description: String?,
        flowSettings: ExactFlowSettings? = null,
        nodes: List<Node> = emptyList(),
        draftNodes: Map<NodeId, DraftNode> = emptyMap(),
        permissions: Permissions? = null,
    ): FlowId

    /**
     * Updates the flow from the given graph declaration.
     */
    suspend fun updateFlow(
        flowId: FlowId,
        name: String,
        graph: GraphDeclaration,
        flowSettings: ExactFlowSettings? = null,
        async: Boolean = true,
    ): FlowVersionId
}
