/*
 * Manages the user's sign-in lifecycle: it exchanges an OAuth2 authorization code for a token,
 * checks or refreshes the token of an existing session, resolves the user's subscription and logs
 * out. New codes and changed tokens go through the private authorize(token). That method checks
 * approval, saves the token in TokenStore, loads the subscription and registers the user with
 * UserManager. userAfterAuthorization then sets the shared userIsAuthorizedCheck flag, sets the
 * feature-flag user context and sets the Sentry user. getUserInfo and refreshUser first save the
 * session token and ask the authenticator to check or refresh it. logout clears the flag, the
 * bearer token, the stored token and the feature-flag context.
 */
package ai.garrovio.backend.api.auth

import ai.garrovio.backend.dataflow.store.TokenStore
import ai.garrovio.backend.repositories.groups.team.TeamsRepository
import ai.garrovio.backend.server.common.setSentryUser
import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManager
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.sentinel.services.sync.userIsAuthorizedCheck
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.types.api.auth.FeatureFlagUserContext
import ai.garrovio.types.api.auth.OAuth2Token
import ai.garrovio.types.api.auth.UserSession
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserInfoResult
import ai.garrovio.types.api.auth.domain.UserSubscription
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.server.auth.OAuthAccessTokenResponse
import io.ktor.server.auth.OAuthAccessTokenResponse.OAuth2

class AuthenticationServiceImpl(
    private val userManager: UserManager,
    private val userSubscriptionManager: UserSubscriptionManager,
    private val tokenStore: TokenStore,
    private val garrovioOAuth2Authenticator: GarrovioOAuth2Authenticator,
    private val bearerAuthProvider: BearerAuthProvider,
    private val teamsRepository: TeamsRepository,
    private val remoteConfigSource: AppRemoteConfigSource,
) : AuthenticationService {
    /**
     * One shared error result, returned by every entry point whenever there is no usable session
     * or token.
     */
    private val userNotAuthorized = UserInfoResult.createError("Not authorized")

    override suspend fun loadUserFromTokenStore(): OAuth2Token? {
        logger.info { "Load stored session" }
        return tokenStore.load()
    }

    override suspend fun authorize(code: String): Triple<UserInfoResult, UserSession, OAuth2>? {
        val token = garrovioOAuth2Authenticator.requestToken(code)
        // An exchange that yields no token ends here with null, before any state is touched.
        if (!token.isProvided) {
            logger.error { "Token is empty, while authorization" }
            return null
        }
        return safeAuthorize(token)
    }

    /**
     * RedirectException is rethrown so it still reaches the caller, while every other exception is
     * logged and turned into null.
     */
    private suspend fun safeAuthorize(token: OAuth2Token): Triple<UserInfoResult, UserSession, OAuth2>? {
        return try {
            authorize(token)
        } catch (e: RedirectException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Authorization failed, reason: ${e.message}" }
            return null
        }
    }

    /**
     * The approval check runs before tokenStore.save, so an unapproved user's token is never
     * stored.
     */
    private suspend fun authorize(token: OAuth2Token): Triple<UserInfoResult, UserSession, OAuth2> {
        val userInfo = garrovioOAuth2Authenticator.userInfo(token.accessToken)
        if (garrovioOAuth2Authenticator.userNotApproved(userInfo.roles)) {
            logger.error { "User not approved" }
            throw RedirectException("/auth-error", "User not approved")
        }
        tokenStore.save(token)
        // Passing true always fetches the subscription fresh instead of trusting the subscription
        // manager's stored copy.
        val userSubscription: UserSubscription = getSubscription(true, userInfo)
        val (accessToken, refreshToken, expiresInSec) = token
        logger.info { "Set session for user" }

        val userSession = UserSession(userInfo.userId, accessToken, refreshToken)
        // When the token carries no expiry, the principal gets 0 seconds.
        val principal = OAuthAccessTokenResponse.OAuth2(accessToken, "Bearer", expiresInSec ?: 0, refreshToken)

        userManager.authorize(accessToken, refreshToken, userInfo, userSubscription)

        val userInfoResult = userAfterAuthorization(userInfo, userSubscription)
        return Triple(userInfoResult, userSession, principal)
    }

    override suspend fun getUserInfo(
        userSession: UserSession?,
        forceUpdateSubscription: Boolean,
    ): UserInfoResult {
        userSession?.accessToken ?: return userNotAuthorized
        // saveAndCheckToken stores the session token before checking it, and removes it again if
        // the check yields no token.
        val (savedToken, token) = saveAndCheckToken(userSession)
        if (!token.isProvided) return userNotAuthorized
        // When the checked token equals the session's token, the user cached in UserManager is
        // reused. A different, refreshed token instead triggers a full re-authorization.
        if (savedToken == token) {
            val user = userManager.getUser() ?: return userNotAuthorized
            val subscription = getSubscription(forceUpdateSubscription, user)
            return userAfterAuthorization(user, subscription)
        }
        val result = safeAuthorize(token)
        return result?.first ?: userNotAuthorized
    }

    private suspend fun getSubscription(forceUpdateSubscription: Boolean, user: UserInfo): UserSubscription {
        val userId = user.userId
        // Without forcing, a stored subscription is kept unless inactive() is true, in which case
        // it is fetched again.
        val subscription = if (forceUpdateSubscription) {
            refreshSubscription(userId)
        } else {
            val existentSubscription = userSubscriptionManager.getUserSubscription(userId)
            if (!existentSubscription.inactive()) {
                logger.info { "Subscription active already: ${existentSubscription.plan}" }
                existentSubscription
            } else {
                refreshSubscription(userId)
            }
        }
        // A subscription is refreshed a second time only when it can be auto-upgraded and the user
        // has a team assigned. If either is false, it is returned as is.
        if (!subscription.canBeAutoUpgraded() || !user.data.teamAssigned) {
            return subscription
        }
        logger.info { "User has a Team(teamId=${user.data.teamId}) but not activated, activate" }
        teamsRepository.getUserTeam()
        return refreshSubscription(userId)
    }

    private suspend fun saveAndCheckToken(userSession: UserSession): Pair<OAuth2Token, OAuth2Token> {
        val savedToken = OAuth2Token(userSession.accessToken, userSession.refreshToken, userId = userSession.userId)
        tokenStore.save(savedToken)
        val token = garrovioOAuth2Authenticator.checkTokenOrRefresh(savedToken)
        if (!token.isProvided) {
            logger.warn { "Refresh token not working" }
            tokenStore.remove()
        }
        return Pair(savedToken, token)
    }

    override suspend fun logout(userSession: UserSession?): UserInfoResult {
        // A session without a userId returns the not-authorized result and leaves all state as it
        // was.
        userSession?.userId ?: return userNotAuthorized
        logger.info { "Logout user" }

        userManager.logout(userSession.userId)

        userIsAuthorizedCheck.set(false)
        bearerAuthProvider.clearToken()
        tokenStore.remove()

        remoteConfigSource.resetUserContext()
        return userNotAuthorized
    }

    override suspend fun refreshUser(userSession: UserSession?): UserInfoResult {
        userSession?.accessToken ?: return userNotAuthorized

        // Unlike getUserInfo, this always re-authorizes with the checked token, even when it
        // equals the session's token.
        val token = saveAndCheckToken(userSession).second

        val result = safeAuthorize(token)

        // Failure here gives a distinct "Authorization Failed" message rather than the shared
        // not-authorized result.
        return result?.first ?: UserInfoResult.createError("Authorization Failed")
    }

    private fun userAfterAuthorization(
        user: UserInfo,
        subscription: UserSubscription,
    ): UserInfoResult {
        userIsAuthorizedCheck.set(true)

        remoteConfigSource.setupUserContext(
            FeatureFlagUserContext(
                id = user.userId,
                plan = subscription.plan,
                email = user.email.takeIf { it.isNotBlank() }
            )
        )

        setSentryUser(user)

        return UserInfoResult.create(user, subscription)
    }

    private suspend fun refreshSubscription(userId: String): UserSubscription {
        // The cached entry is dropped first, so the subscription manager ends up holding only the
        // freshly fetched subscription.
        userSubscriptionManager.invalidateUserSubscriptionCache(userId)
        // The flag stays false while the subscription is fetched. If userSubscription or authorize
        // throws, it is left false.
        userIsAuthorizedCheck.set(false)
        val userSubscription = garrovioOAuth2Authenticator.userSubscription(userId)
        userSubscriptionManager.authorize(userId, userSubscription)
        userIsAuthorizedCheck.set(true)
        logger.info { "User subscription has been updated: ${userSubscription.plan}" }
        return userSubscription
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
