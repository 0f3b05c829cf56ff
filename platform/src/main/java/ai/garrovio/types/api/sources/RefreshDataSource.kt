package ai.garrovio.types.api.sources

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** Asks to read the sources of [nodeIds] in a flow again. */
@Serializable
data class RefreshDataSourceDTO(
    val flowId: FlowId,
    val nodeIds: List<NodeId>,
)

@Serializable
enum class RefreshDataSourceState { OK, NOT_PROCESSED }

/** Whether the source of a node was refreshed. */
@Serializable
data class RefreshDataSourceResult(
    val nodeId: String,
    val refreshDataSourceState: RefreshDataSourceState,
)
