/*
 * Wraps a user refresh for one captured, possibly null session as a suspend function of a
 * CoroutineScope. It returns whatever refreshUser gives, including null.
 */
package ai.garrovio.backend.api.auth

import ai.garrovio.types.api.auth.UserSession
import ai.garrovio.types.api.auth.domain.UserInfoResult

import kotlinx.coroutines.CoroutineScope

internal class AuthRoutingAuthUserInfoResultClosure5x1(
    private val authenticationService: AuthenticationService,
    private val userSession: UserSession?,
) : suspend (CoroutineScope) -> UserInfoResult? {
    override suspend fun invoke(scope: CoroutineScope): UserInfoResult? =
        authenticationService.refreshUser(userSession = userSession)
}
