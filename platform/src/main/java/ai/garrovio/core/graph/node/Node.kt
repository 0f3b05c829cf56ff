package ai.garrovio.core.graph.node

import kotlinx.serialization.Serializable

/**
 * A node of a flow graph, as the user set it up. The node kinds subclass it and are told apart by
 * their serial names when a flow is stored or sent.
 */
@Serializable
abstract class Node
