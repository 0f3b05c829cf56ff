package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

/** The answer to a sign-in: the user and their subscription, or why there is none. */
@Serializable
data class UserInfoResult(
    val user: UserInfo? = null,
    val subscription: UserSubscription? = null,
    val error: String? = null,
) {
    companion object {
        fun create(user: UserInfo, subscription: UserSubscription) = UserInfoResult(user, subscription)

        fun createError(error: String) = UserInfoResult(error = error)
    }
}
