// Stands in for the FusionAuth OAuth2 sign-in: any authorization code signs the local user in; the
// tokens it issues are good until the process ends; the subscription is the billing account's.
package ai.garrovio.cloud.services.auth.authenticator

import ai.garrovio.cloud.services.auth.ExternalAuthUserManager
import ai.garrovio.cloud.services.auth.LocalUser
import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManager
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.paygate.client.PaygateAccount
import ai.garrovio.types.api.auth.OAuth2Token
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.instanceOrNull
import org.kodein.di.singleton

val userManagerModule = DI.Module("userManagerModule") {
    bind<GarrovioOAuth2Authenticator>() with singleton { GarrovioOAuth2Authenticator(instance()) }
    bind<UserManager>() with singleton { UserManager(instanceOrNull()) }
    bind<UserSubscriptionManager>() with singleton { UserSubscriptionManager() }
    bind<ExternalAuthUserManager>() with singleton { ExternalAuthUserManager(instance()) }
}

class GarrovioOAuth2Authenticator(private val account: PaygateAccount) {
    /** The user of each access token issued, and of each refresh token. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** Exchanges an authorization code for the local user's tokens; a blank code gets none. */
    suspend fun requestToken(code: String): OAuth2Token =
        if (code.isBlank()) noToken else issue(LocalUser.info.userId)

    suspend fun userInfo(accessToken: String): UserInfo {
        val userId = accessTokens[accessToken] ?: throw IllegalArgumentException("Unknown access token")
        check(LocalUser.isLocal(userId)) { "Unknown user $userId" }
        return LocalUser.info
    }

    fun userNotApproved(roles: List<String>): Boolean = LocalUser.APPROVED_ROLE !in roles

    suspend fun userSubscription(userId: String): UserSubscription = account.subscription.subscription

    /** The token itself while it is valid, else new tokens for its refresh token, else no token. */
    suspend fun checkTokenOrRefresh(token: OAuth2Token): OAuth2Token =
        if (accessTokens[token.accessToken] != null) token else refreshToken(token.accessToken, token.refreshToken)

    suspend fun refreshToken(accessToken: String, refreshToken: String): OAuth2Token {
        val userId = refreshTokens.remove(refreshToken) ?: return noToken
        accessTokens.remove(accessToken)
        return issue(userId)
    }

    private fun issue(userId: String): OAuth2Token {
        val token = OAuth2Token(
            accessToken = UUID.randomUUID().toString(),
            refreshToken = UUID.randomUUID().toString(),
            userId = userId,
        )
        accessTokens[token.accessToken] = userId
        refreshTokens[token.refreshToken] = userId
        return token
    }

    private companion object {
        val noToken = OAuth2Token(accessToken = "")
    }
}
