// Stands in for the paygate billing server's payments: nothing can be priced or bought here;
// the current subscription is the stand-in account's.
package ai.garrovio.paygate.client.payments

import ai.garrovio.paygate.client.PaygateAccount
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.paygate.payments.PaymentSubscriptionInfo
import ai.garrovio.types.paygate.payments.SubscriptionInterval

class PaygatePaymentInfoClient(private val account: PaygateAccount) {

    suspend fun currentSubscription(requestId: String): PaymentSubscriptionInfo = account.subscription

    suspend fun invoicePreview(
        requestId: String,
        subscriptionInterval: SubscriptionInterval,
        subscriptionPlan: SubscriptionPlan,
        aiTokens: Long,
        eltTokens: Long,
        enrichmentTokens: Long,
        teamSeats: Int,
    ): Nothing = throw paymentsUnavailable()

    suspend fun subscriptionCheckout(
        requestId: String,
        subscriptionInterval: SubscriptionInterval,
        subscriptionPlan: SubscriptionPlan,
        aiTokens: Long,
        eltTokens: Long,
        enrichmentTokens: Long,
        teamSeats: Int,
    ): Nothing = throw paymentsUnavailable()

    /** Cancels the account's subscription; there must be one. */
    suspend fun cancelSubscription(requestId: String): PaymentSubscriptionInfo {
        if (account.subscription.subscription.inactive()) {
            throw CommonAppException("There is no active subscription to cancel", PaygateAccount.PAYMENT_REQUIRED)
        }
        account.cancel()
        return account.subscription
    }

    private fun paymentsUnavailable() =
        CommonAppException("Payments are not available: there is no billing server", PAYMENTS_UNAVAILABLE)

    private companion object {
        const val PAYMENTS_UNAVAILABLE = 4020002
    }
}
