package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/** The signed-in user of a browser session, kept in its cookie. */
@Serializable
data class UserSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
) {
    constructor(token: OAuth2Token) : this(token.userId.orEmpty(), token.accessToken, token.refreshToken)
}
