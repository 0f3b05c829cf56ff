package ai.garrovio.types.paygate.payments

import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import kotlinx.serialization.Serializable

/** How often a subscription is billed. */
@Serializable
enum class SubscriptionInterval { MONTH, YEAR }

/** Asks what a subscription with these tokens and seats would cost. */
@Serializable
data class PaymentInvoicePreviewRequest(
    val requestId: String,
    val subscriptionInterval: SubscriptionInterval,
    val subscriptionPlan: SubscriptionPlan,
    val aiTokens: Long = 0,
    val eltTokens: Long = 0,
    val enrichmentTokens: Long = 0,
    val teamSeats: Int = 0,
)

/** Asks to buy, or change, a subscription with these tokens and seats. */
@Serializable
data class CreateOrUpdatePaymentSubscriptionRequest(
    val requestId: String,
    val subscriptionInterval: SubscriptionInterval,
    val subscriptionPlan: SubscriptionPlan,
    val aiTokens: Long = 0,
    val eltTokens: Long = 0,
    val enrichmentTokens: Long = 0,
    val teamSeats: Int = 0,
)

@Serializable
data class PaymentSubscriptionCancelRequest(val requestId: String)
