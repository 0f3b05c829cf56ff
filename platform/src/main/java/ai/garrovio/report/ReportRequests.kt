package ai.garrovio.report

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** What a report created on request starts with. */
@Serializable
data class ReportInitDTO(
    val name: String = "",
    val blocks: List<ReportBlock> = emptyList(),
    val isDraft: Boolean = false,
)

/** Asks for the report of the flow [flowId], created (from [init], when given) if it has none. */
@Serializable
data class ReportGetOrCreateDTO(
    val flowId: FlowId,
    val init: ReportInitDTO? = null,
    val permissions: Permissions? = null,
)

@Serializable
data class ReportGetDTO(
    val flowId: FlowId,
    val permissions: Permissions? = null,
)

/** Asks to copy the report of the flow [originFlowId] to the flow [targetFlowId]. */
@Serializable
data class ReportCopyDTO(
    val originFlowId: FlowId,
    val targetFlowId: FlowId,
    val permissions: Permissions? = null,
)

@Serializable
data class ReportRenameDTO(
    val flowId: FlowId,
    val nextName: String,
)

/** Asks to add a chart of the node [nodeId] to the report of the flow [flowId], at [position] (at the end when null). */
@Serializable
data class ReportAddChartBlockDTO(
    val flowId: FlowId,
    val position: Int? = null,
    val nodeId: NodeId? = null,
    val permissions: Permissions? = null,
)

/** Asks to add a table of the node [nodeId] to the report of the flow [flowId], at [position] (at the end when null). */
@Serializable
data class ReportAddTableBlockDTO(
    val flowId: FlowId,
    val position: Int? = null,
    val nodeId: NodeId? = null,
    val permissions: Permissions? = null,
)

/** The edits made to the report of the flow [flowId], in order. */
@Serializable
data class ReportUpdateDTO(
    val flowId: FlowId,
    val changeSet: List<ReportDescriptorChanges>,
    val permission: Permissions? = null,
)
