// Stands in for the FusionAuth client's store of the signed-in user and their tokens.
package ai.garrovio.cloud.services.auth

import ai.garrovio.types.api.auth.domain.UserInfo

/** Keeps the signed-in user and their tokens across restarts. */
interface AuthorizationStore {
    suspend fun getUser(): UserInfo?

    suspend fun insertOrUpdate(accessToken: String, refreshToken: String, userInfo: UserInfo)

    suspend fun logout()
}
