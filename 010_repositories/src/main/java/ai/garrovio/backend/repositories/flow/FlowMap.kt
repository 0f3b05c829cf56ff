/*
 * Holds a flow id with a mapping between flow version ids, serializable through
 * kotlinx.serialization.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import kotlinx.serialization.Serializable

/**
 * Map keys are unique, so each version id maps to at most one other.
 */
@Serializable
data class FlowMap(
  val flowId: FlowId,
  val flowVersionMap: Map<FlowVersionId, FlowVersionId>,
)
