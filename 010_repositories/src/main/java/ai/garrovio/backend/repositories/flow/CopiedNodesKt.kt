/*
 * Extension that copies a FlowInfo graph's nodes into a new list and passes its draft node map
 * along unchanged.
 */
@file:JvmName("CopiedNodesKt")

package ai.garrovio.backend.repositories.flow

fun FlowInfo.copyNodes(): CopiedNodes {
    return CopiedNodes(
        graph.allNodes.toList(),
        graph.draftNodes,
    )
}
