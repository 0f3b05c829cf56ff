package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/** The access a [PermissionsDelta] gives its principals. */
@Serializable
enum class PermissionAction { CAN_VIEW, CAN_EDIT, NO_ACCESS }

/** A change of an item's permissions: [principals] (user or group ids) get the access [accessType]. */
@Serializable
data class PermissionsDelta(
    val principals: Set<String>,
    val accessType: PermissionAction,
)

/**
 * The permissions of this item once [delta] is applied. Its owner keeps full access; an item
 * without permissions starts from none.
 */
fun InfoWithPermissions<*>.mergePermissions(delta: PermissionsDelta): Permissions {
    val current = permissions ?: Permissions(owner = "", read = emptySet(), write = emptySet())
    val principals = delta.principals - current.owner
    return when (delta.accessType) {
        PermissionAction.CAN_VIEW -> current.copy(read = current.read + principals, write = current.write - principals)
        PermissionAction.CAN_EDIT -> current.copy(read = current.read + principals, write = current.write + principals)
        PermissionAction.NO_ACCESS -> current.copy(read = current.read - principals, write = current.write - principals)
    }
}
