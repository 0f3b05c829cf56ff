// Stands in for the account the paygate billing server keeps for the user: unpaid, unless a test
// sets otherwise with setPaid.
package ai.garrovio.paygate.client

import ai.garrovio.types.api.auth.domain.UserSubscription
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.paygate.payments.PaymentSubscriptionInfo
import ai.garrovio.types.paygate.payments.TokenUsage
import java.util.concurrent.atomic.AtomicLong

/** The user's subscription and paid tokens, and the tokens used so far. */
class PaygateAccount {
    @Volatile
    var subscription: PaymentSubscriptionInfo = unpaid
        private set

    private val aiTokensUsed = AtomicLong()

    val aiUsage: TokenUsage get() = usage(subscription.aiTokens, aiTokensUsed.get())
    val eltUsage: TokenUsage get() = usage(subscription.eltTokens, 0)

    /** Enrichment tokens are spent by the enrichment providers, not through this account. */
    val enrichmentUsage: TokenUsage get() = usage(subscription.enrichmentTokens, 0)

    /** For tests only: the account as if [paid] had been bought; nothing else sets a paid account. */
    fun setPaid(paid: PaymentSubscriptionInfo) {
        subscription = paid
    }

    /** Ends the subscription: the account is unpaid again. */
    fun cancel() {
        subscription = unpaid
    }

    /** Fails unless the subscription is active and AI tokens are left. */
    fun requireAiTokens() = requirePaid(aiUsage, "AI")

    fun spendAiTokens(count: Long) {
        aiTokensUsed.addAndGet(count)
    }

    /** Whether the subscription is active and ELT tokens are left. */
    fun hasEltTokens(): Boolean = isPaid(eltUsage)

    /** Fails unless the subscription is active and ELT tokens are left. */
    fun requireEltTokens() = requirePaid(eltUsage, "ELT")

    private fun isPaid(usage: TokenUsage) = !subscription.subscription.inactive() && usage.available > 0

    private fun requirePaid(usage: TokenUsage, kind: String) {
        if (!isPaid(usage)) throw CommonAppException("No paid $kind tokens are left", PAYMENT_REQUIRED)
    }

    private fun usage(bought: Long, used: Long) =
        TokenUsage(used = used, available = (bought - used).coerceAtLeast(0))

    companion object {
        /** The error code of a request refused because it is not paid for. */
        const val PAYMENT_REQUIRED = 4020001

        val unpaid = PaymentSubscriptionInfo(UserSubscription.unpaid, aiTokens = 0, eltTokens = 0, enrichmentTokens = 0)
    }
}
