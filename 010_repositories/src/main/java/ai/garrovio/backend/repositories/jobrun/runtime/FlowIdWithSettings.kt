/*
 * Serializable value pairing a flow identifier with its exact flow settings, carried together as
 * one unit.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
public data class FlowIdWithSettings(
    val flowId: FlowId,
    val exactFlowSettings: ExactFlowSettings,
)
