package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/** An item's permissions as the front end shows them: its [owner] and who may view or edit it. */
@Serializable
data class UiPermissions(
    val owner: User,
    val canView: List<Role>,
    val canEdit: List<Role>,
)
