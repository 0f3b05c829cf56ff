package ai.garrovio.types.api

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** When the finished job runs of a flow first and last filled a destination node. */
@Serializable
data class DataDestinationInfo(
    val flowId: FlowId,
    val nodeId: NodeId,
    val firstFinishedAt: String?,
    val lastFinishedAt: String?,
)
