package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

/** A user's plan and when it ends, in epoch milliseconds. */
@Serializable
data class UserSubscription(
    val plan: SubscriptionPlan = SubscriptionPlan.NONE,
    val expirationTimestamp: Long = 0,
) {
    /** Whether the user has no plan, or it has ended. */
    fun inactive(now: Long = System.currentTimeMillis()): Boolean =
        plan == SubscriptionPlan.NONE || expirationTimestamp <= now

    /** Whether joining a team may replace this plan: only no plan or a trial may be replaced. */
    fun canBeAutoUpgraded(): Boolean = plan == SubscriptionPlan.NONE || plan == SubscriptionPlan.SOLO_TRIAL

    companion object {
        /** The subscription of a user who has paid for nothing. */
        val unpaid = UserSubscription()
    }
}
