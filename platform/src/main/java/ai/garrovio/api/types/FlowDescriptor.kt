package ai.garrovio.api.types

import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import kotlinx.serialization.Serializable

/** A flow as the front end lists it. Dates are in the text form of `tools.serializer.format`. */
@Serializable
data class FlowDescriptor(
    val flowId: FlowId,
    val name: String,
    val description: String?,
    val createdAt: String,
    val updatedAt: String,
    val canBeExportDbtToFile: Boolean,
    val canBeExportDbtToGitHub: Boolean,
    val owner: Role?,
    val sharedWith: Set<String> = emptySet(),
    val flowJobId: FlowJobId? = null,
    val membersCount: Int? = null,
)

/** One version of a flow; a deleted version is not [public]. */
@Serializable
data class FlowVersionDescriptor(
    val flowId: FlowId,
    val flowVersionId: FlowVersionId,
    val updatedAt: String,
    val public: Boolean,
)
