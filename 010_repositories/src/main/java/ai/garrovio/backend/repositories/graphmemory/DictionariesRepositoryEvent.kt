/*
 * Serializable record that bundles one flow id with its list of node dictionaries and nullable
 * permissions, so all three are encoded as a single payload.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
data class DictionariesRepositoryEvent(
    val flowId: FlowId,
    val dictionaries: List<NodeDictionary>,
    val permissions: Permissions?,
)
