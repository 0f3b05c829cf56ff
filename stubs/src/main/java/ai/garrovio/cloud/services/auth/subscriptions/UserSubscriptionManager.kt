// Stands in for FusionAuth's cache of user subscriptions.
package ai.garrovio.cloud.services.auth.subscriptions

import ai.garrovio.types.api.auth.domain.UserSubscription
import java.util.concurrent.ConcurrentHashMap

/** The last known subscription of each user; a user not known yet has paid for nothing. */
class UserSubscriptionManager {
    private val subscriptions = ConcurrentHashMap<String, UserSubscription>()

    suspend fun getUserSubscription(userId: String): UserSubscription =
        subscriptions[userId] ?: UserSubscription.unpaid

    suspend fun authorize(userId: String, subscription: UserSubscription) {
        subscriptions[userId] = subscription
    }

    suspend fun invalidateUserSubscriptionCache(userId: String) {
        subscriptions.remove(userId)
    }
}
