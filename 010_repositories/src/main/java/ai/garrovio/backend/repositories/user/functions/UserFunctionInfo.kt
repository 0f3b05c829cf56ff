/*
 * Serializable record of a user function: typed id, body, nullable owner email, and permissions
 * defaulting to null.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.UserFunctionId
import kotlinx.serialization.Serializable

@Serializable
data class UserFunctionInfo(
    override val id: UserFunctionId,
    val body: UserFunctionWithBody,
    val ownerEmail: String?,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<UserFunctionId> {
    /**
     * Returns a copy with the Int wrapped as UserFunctionId; other fields stay.
     */
    override fun withId(id: Int) = copy(id = UserFunctionId(id))
}
