package ai.garrovio.types.graph

import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** What the front end asks a design run to do to a node's settings with the help of the AI service. */
@Serializable
enum class DesignRunChangeNodeAction {
    /** Fill what the node's settings leave to the service (its SQL, its column type ...). */
    NO_OP,

    /** Ask the service for the structured output of a magic transform node's prompt. */
    MAGIC_TRANSFORM_NODE_STRUCTURED_OUTPUT,
}

/** Asks the design run of [flowId] to change the node [nodeId] as [action] says. */
@Serializable
data class DesignRunChangeNodePayload(
    val flowId: FlowId,
    val nodeId: NodeId,
    val action: DesignRunChangeNodeAction = DesignRunChangeNodeAction.NO_OP,
    val updateMode: UpdateMode? = null,
)
