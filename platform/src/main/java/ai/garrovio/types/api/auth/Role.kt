package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/** Someone an item can belong to or be shared with. */
@Serializable
sealed interface Role
