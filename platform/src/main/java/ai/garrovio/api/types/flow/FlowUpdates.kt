package ai.garrovio.api.types.flow

import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.GraphMetaMemory
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

/** The edits made to the flow [flowId] in the editor since the graph of [epoch]. */
@Serializable
data class UpdateFlowRequestPayload(
    val flowId: FlowId,
    val graphChanges: List<TransactionChangeSet>,
    val memoryChanges: List<MemoryChangeSet>,
    val epoch: Int,
)

/** The flow's graph and memory after an update; null where the update did not reach them. */
@Serializable
data class UpdateFlowResponse(
    val graph: GraphDeclaration?,
    val memory: GraphMetaMemory?,
)

@Serializable
data class UpdateFlowSettingsRequestPayload(val flowSettings: ExactFlowSettings)

/** Asks to create the job [name] of the flow [flowId], run on the cron schedule [jobSchedule] when given. */
@Serializable
data class FlowJobCreateEvent(
    val flowId: FlowId,
    val name: String,
    val jobSchedule: String? = null,
    val permissions: Permissions? = null,
)
