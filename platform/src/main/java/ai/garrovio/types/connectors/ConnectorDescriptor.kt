package ai.garrovio.types.connectors

import ai.garrovio.types.api.auth.User
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.Serializable

/** A connector as the front end lists it: its definition, its owner and who it is shared with. */
@Serializable
data class ConnectorDescriptor(
    val id: ConnectorId,
    val definition: ConnectorMeta,
    val owner: User?,
    val sharedMembers: Set<String>,
)
