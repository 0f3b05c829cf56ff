/*
 * Holds one flow record as an internal, serializable value: its identifiers, creation and update
 * times, name, deletion flag, graph declaration and optional settings.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import kotlinx.serialization.Serializable

/**
 * Only description and flowSettings have defaults, so decoded input may omit just those two; every
 * other field is required.
 */
@Serializable
internal data class FlowInfoOld(
    val flowId: FlowId,

    val flowVersionId: FlowVersionId,

    val createdAt: Long,

    val updatedAt: Long,

    val name: String,

    val description: String? = null,

    val isDeleted: Boolean,

    val graph: GraphDeclaration,

    val flowSettings: ExactFlowSettings? = null
)
