package ai.garrovio.report

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The report of the flow [flowId]: its [blocks], charts and tables of the flow's nodes, in the order shown.
 * A draft report ([isDraft]) is not in step with the results of its flow's job runs.
 * Dates are in the text form of `tools.serializer.format`.
 */
@Serializable
data class ReportDescriptor(
    override val id: ReportId,
    val flowId: FlowId,
    val createdAt: String,
    val updatedAt: String,
    override val permissions: Permissions? = null,
    val name: String = "",
    val blocks: List<ReportBlock> = emptyList(),
    val isDraft: Boolean = false,
) : InfoWithPermissions<ReportId> {
    override fun withId(id: Int): ReportDescriptor = copy(id = ReportId(id))

    /** The report with [changeSet] applied, in order. */
    fun applyChangeset(changeSet: List<ReportDescriptorChanges>): ReportDescriptor =
        changeSet.fold(this) { report, change -> change.applyTo(report) }

    fun rename(name: String): ReportDescriptorChangesResult = change(ReportDescriptorChanges.Rename(name))

    /** Adds a chart of the node [nodeId] at [position] (at the end when null). */
    fun addChartBlock(position: Int?, nodeId: NodeId?): ReportDescriptorChangesResult =
        change(ReportDescriptorChanges.AddBlock(ReportChartBlock(nextBlockId(), nodeId), position))

    /** Adds a table of the node [nodeId] at [position] (at the end when null). */
    fun addTableBlock(position: Int?, nodeId: NodeId?): ReportDescriptorChangesResult =
        change(ReportDescriptorChanges.AddBlock(ReportTableBlock(nextBlockId(), nodeId), position))

    private fun nextBlockId(): Int = (blocks.maxOfOrNull { it.id } ?: 0) + 1

    private fun change(edit: ReportDescriptorChanges) = ReportDescriptorChangesResult(edit.applyTo(this), listOf(edit))
}

/** A block of a report, showing the result of the node [nodeId] (none chosen yet when null). */
@Serializable
sealed class ReportBlock {
    /** Unique within its report. */
    abstract val id: Int
    abstract val nodeId: NodeId?
}

@Serializable
@SerialName("chart")
data class ReportChartBlock(override val id: Int, override val nodeId: NodeId? = null) : ReportBlock()

@Serializable
@SerialName("table")
data class ReportTableBlock(override val id: Int, override val nodeId: NodeId? = null) : ReportBlock()

/** A report after a change, with the [changes] that made it. */
data class ReportDescriptorChangesResult(
    val report: ReportDescriptor,
    val changes: List<ReportDescriptorChanges>,
)

/** A listing of a report: whether its content is [isNotInSyncWithFlowResults] of its flow's last job run. */
@Serializable
data class ReportMeta(
    val reportId: ReportId,
    val flowId: FlowId,
    val name: String,
    val lastRunDate: String?,
    val isNotInSyncWithFlowResults: Boolean,
)
