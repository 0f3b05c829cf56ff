// Stands in for the FusionAuth user directory: it knows only the local user, registers no one,
// and activates no team member's subscription.
package ai.garrovio.cloud.services.auth

import ai.garrovio.paygate.client.PaygateAccount
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription
import io.github.oshai.kotlinlogging.KotlinLogging

class ExternalAuthUserManager(private val account: PaygateAccount) {

    suspend fun getUser(userId: String): Result<UserInfo> =
        if (LocalUser.isLocal(userId)) Result.success(LocalUser.info) else notFound("id $userId")

    suspend fun getUserByEmail(email: String): Result<UserInfo> =
        LocalUser.info.takeIf { it.email.isNotBlank() && it.email.equals(email, ignoreCase = true) }
            ?.let { Result.success(it) }
            ?: notFound("email $email")

    /** New users can't be registered without the sign-in service. */
    suspend fun registerUser(email: String, teamId: String): Result<UserInfo> {
        logger.warn { "Can't register a user for team $teamId: there is no sign-in service" }
        return Result.failure(IllegalStateException("Users can't be registered: there is no sign-in service"))
    }

    suspend fun setUserTeamId(teamId: String, userId: String) {
        if (LocalUser.isLocal(userId)) LocalUser.assignTeam(teamId)
    }

    /** A team member's subscription is never activated here: there is no billing behind it. */
    suspend fun activateTeamMember(userId: String, teamId: String, expirationTimestamp: Long): Boolean {
        logger.warn { "Can't activate the subscription of team $teamId member $userId: there is no billing" }
        return false
    }

    /** Nothing was activated, so there is nothing to deactivate: done when the user is known. */
    suspend fun deactivateTeamMember(userId: String): Boolean = LocalUser.isLocal(userId)

    suspend fun userSubscription(userId: String): Result<UserSubscription> =
        if (LocalUser.isLocal(userId)) Result.success(account.subscription.subscription) else notFound("id $userId")

    private fun <T> notFound(key: String): Result<T> =
        Result.failure(NoSuchElementException("No user with $key: only the local user is known"))

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
