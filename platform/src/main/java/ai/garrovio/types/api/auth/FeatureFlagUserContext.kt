package ai.garrovio.types.api.auth

import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import kotlinx.serialization.Serializable

/** Who the feature flags and remote config values are asked for. */
@Serializable
data class FeatureFlagUserContext(
    val id: String,
    val plan: SubscriptionPlan,
    val email: String? = null,
)
