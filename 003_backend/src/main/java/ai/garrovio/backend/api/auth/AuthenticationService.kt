/*
 * Declares the suspend operations of the login lifecycle: restoring a stored token, authorizing
 * with a code, and reading, refreshing or logging out the user. Every result is nullable.
 */
package ai.garrovio.backend.api.auth

import ai.garrovio.types.api.auth.OAuth2Token
import ai.garrovio.types.api.auth.UserSession
import ai.garrovio.types.api.auth.domain.UserInfoResult

import io.ktor.server.auth.OAuthAccessTokenResponse

interface AuthenticationService {
    suspend fun loadUserFromTokenStore(): OAuth2Token?

    suspend fun authorize(
        code: String,
    ): Triple<UserInfoResult, UserSession, OAuthAccessTokenResponse.OAuth2>?

    suspend fun getUserInfo(
        userSession: UserSession?,
        forceUpdateSubscription: Boolean = false,
    ): UserInfoResult?

    suspend fun logout(
        userSession: UserSession?,
    ): UserInfoResult?

    suspend fun refreshUser(
        userSession: UserSession?,
    ): UserInfoResult?
}
