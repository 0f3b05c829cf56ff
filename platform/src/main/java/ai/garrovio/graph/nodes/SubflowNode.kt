package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.node.Node
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Runs another flow on its input; the input is handed over in the table [inTableName]. */
@Serializable
@SerialName("Subflow")
data class SubflowNode(
    val inTableName: String? = null,
) : Node()
