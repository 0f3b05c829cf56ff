/*
 * Holds one stored version of a flow (ids, timestamps, graph declaration, optional settings,
 * report and permissions) and serializes its LocalDateTime fields through LocalDateTimeSerializer.
 * It turns that record into an API FlowDescriptor or a runnable FlowGraph, and reports whether a
 * candidate graph and settings equal the stored ones. Null settings are replaced by defaults when
 * a graph is built.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.FlowGraph
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.serializer.LocalDateTimeSerializer
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.exactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class FlowInfo(
    val flowId: FlowId,
    val flowVersionId: FlowVersionId,
    val previousFlowVersionId: FlowVersionId? = null,
    val versionCreatedBy: String? = null,
    @Serializable(LocalDateTimeSerializer::class)
    val createdAt: LocalDateTime,
    @Serializable(LocalDateTimeSerializer::class)
    val updatedAt: LocalDateTime,
    val name: String,
    val description: String? = null,
    val isDeleted: Boolean,
    val graph: GraphDeclaration,
    val flowSettings: ExactFlowSettings?,
    val report: ReportDescriptor? = null,
    override val permissions: Permissions? = null
) : InfoWithPermissions<FlowVersionId> {
    /**
     * The interface id is the version id, not flowId, so id-based handling addresses a single
     * version.
     */
    override val id: FlowVersionId get() = flowVersionId

    /**
     * Only flowVersionId changes in the copy; flowId, previousFlowVersionId and all other fields
     * are kept.
     */
    override fun withId(id: Int): FlowInfo {
        return copy(flowVersionId = FlowVersionId(id))
    }

    /**
     * Uses data-class equality, so stored null settings match only null, and null versus explicit
     * default settings counts as a change.
     */
    fun flowGraphHasNoChanges(
        newGraph: GraphDeclaration,
        newFlowSettings: ExactFlowSettings?,
    ): Boolean = newGraph == this.graph && newFlowSettings == this.flowSettings

    /**
     * The default comes from exactFlowSettings with an empty block; the stored field itself stays
     * null.
     */
    fun flowSettingsOrDefault(): ExactFlowSettings = flowSettings ?: exactFlowSettings {}

    fun flowDescriptor(owner: Role?): FlowDescriptor {
        // GitHub export needs this and a configured github section: all-external connections with
        // GitHub unconfigured gives file export true, GitHub export false.
        val canBeExportDbtToFile = graph.allConnectionsAreExternal()
        return FlowDescriptor(
            flowId = flowId,
            name = name,
            description = description,
            createdAt = createdAt.format(),
            updatedAt = updatedAt.format(),
            canBeExportDbtToFile = canBeExportDbtToFile,
            canBeExportDbtToGitHub = canBeExportDbtToFile && GarrovioConfig.github.isConfigured,
            owner = owner,
            sharedWith = sharedMembers,
            null
        )
    }

    /**
     * Passes defaulted settings, so the FlowGraph never gets null settings, while flowJobId may be
     * null.
     */
    fun flowGraph(flowJobId: FlowJobId?) = FlowGraph(
        flowId = flowId,
        name = name,
        flowJobId = flowJobId,
        graph = graph,
        exactFlowSettings = flowSettingsOrDefault()
    )
}
