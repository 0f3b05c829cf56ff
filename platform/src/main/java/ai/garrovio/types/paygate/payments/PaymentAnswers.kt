package ai.garrovio.types.paygate.payments

import ai.garrovio.types.api.auth.domain.UserSubscription
import kotlinx.serialization.Serializable

/** How many paid tokens of a kind (AI, ELT, enrichment) were used and how many are left. */
@Serializable
data class TokenUsage(
    val used: Long,
    val available: Long,
)

/** The token usage of a user's AI and ELT work. */
@Serializable
data class PaymentTokenUsage(
    val ai: TokenUsage,
    val elt: TokenUsage,
)

/** The user's subscription and the tokens it holds. */
@Serializable
data class PaymentSubscriptionInfo(
    val subscription: UserSubscription,
    val aiTokens: Long,
    val eltTokens: Long,
    val enrichmentTokens: Long,
)
