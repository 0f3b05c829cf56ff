// Stands in for the FusionAuth user manager: the signed-in user, and else the local user.
package ai.garrovio.cloud.services.auth.usermanager

import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.cloud.services.auth.LocalUser
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription

/** Holds the signed-in user, in [store] when there is one so that it outlives a restart. */
class UserManager(private val store: AuthorizationStore? = null) {
    @Volatile
    private var user: UserInfo? = null

    /** The signed-in user; the local user when nobody has signed in. */
    suspend fun getUser(): UserInfo? = user ?: store?.getUser() ?: LocalUser.info

    suspend fun authorize(accessToken: String, refreshToken: String, userInfo: UserInfo, subscription: UserSubscription) {
        user = userInfo
        store?.insertOrUpdate(accessToken, refreshToken, userInfo)
    }

    suspend fun logout(userId: String) {
        user = null
        store?.logout()
    }
}
