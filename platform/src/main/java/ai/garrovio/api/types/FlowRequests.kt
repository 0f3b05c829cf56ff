package ai.garrovio.api.types

import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/**
 * Asks to create a flow of [nodes] named [name] (a name is made up when it is blank); the nodes are
 * drafts when [isDraftNodes]. [generateNewNameIfExist] numbers the name when a flow already has it;
 * [startJobRunAndDeleteFlowAfter] runs the new flow as a job that deletes it when done.
 */
@Serializable
data class CreateFlowDto(
    val name: String = "",
    val nodes: List<Node> = emptyList(),
    val isDraftNodes: Boolean = false,
    val generateNewNameIfExist: Boolean = false,
    val startJobRunAndDeleteFlowAfter: Boolean = false,
)

/** The flow created, its first node, and the job run started, if one was asked for. */
@Serializable
data class CreateFlowResponse(
    val flowId: FlowId,
    val nodeId: NodeId?,
    val jobRunDescriptor: JobRunDescriptor?,
)

@Serializable
data class FlowRenameRequest(val newName: String)

/** Asks to export the flow [flowId] to an archive, with its [report]. */
@Serializable
data class ExportFlow(
    val flowId: FlowId,
    val report: ReportDescriptor? = null,
)

/** An archive to import under [name]: its content in Base64, or the path of its file. */
@Serializable
data class ImportFlow(
    val name: String,
    val data: String,
)

/** The flow an import made, with its report, or the [error] that stopped it. */
@Serializable
data class FlowImportResult(
    val flowId: FlowId? = null,
    val report: ReportDescriptor? = null,
    val error: String? = null,
)

/** The views the table of the node [nodeId] of the flow [flowId] is shown with. */
@Serializable
data class UpdateTableViews(
    val flowId: FlowId,
    val nodeId: NodeId,
    val views: ViewsToApply,
)
