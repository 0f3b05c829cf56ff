/*
 * Stores one signed-in user's access and refresh tokens with their profile as a serializable
 * record, using the user id string as its id for permission checks.
 */
package ai.garrovio.backend.repositories.auth

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.auth.domain.UserInfo
import kotlinx.serialization.Serializable

@Serializable
data class AuthorizationDetailsInfo(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val userInfo: UserInfo,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<String> {

    override val id: String
        get() = userId

    /**
     * Turns the integer into its decimal text, for example 42 becomes "42", and keeps every other
     * field.
     */
    override fun withId(id: Int): AuthorizationDetailsInfo =
        copy(userId = id.toString())

    companion object {}
}
