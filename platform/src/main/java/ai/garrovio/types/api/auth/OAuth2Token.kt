package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/** The tokens the sign-in service issued to a user; [expiresInSec] is null when they do not expire. */
@Serializable
data class OAuth2Token(
    val accessToken: String,
    val refreshToken: String = "",
    val expiresInSec: Long? = null,
    val userId: String? = null,
) {
    /** Whether the sign-in service gave a token at all. */
    val isProvided: Boolean get() = accessToken.isNotBlank()
}
