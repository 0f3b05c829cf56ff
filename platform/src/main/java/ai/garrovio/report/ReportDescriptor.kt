package ai.garrovio.report

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.ReportId
import kotlinx.serialization.Serializable

/** The report of the flow [flowId]. Dates are in the text form of `tools.serializer.format`. */
@Serializable
data class ReportDescriptor(
    override val id: ReportId,
    val flowId: FlowId,
    val createdAt: String,
    val updatedAt: String,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<ReportId> {
    override fun withId(id: Int): ReportDescriptor = copy(id = ReportId(id))
}
