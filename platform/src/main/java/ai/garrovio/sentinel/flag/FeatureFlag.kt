package ai.garrovio.sentinel.flag

import kotlinx.serialization.Serializable

/** Asks whether the feature flag [key] is on. */
@Serializable
data class FeatureFlagRequest(val key: String)

/** Whether the feature flag [key] is on. */
@Serializable
data class FeatureFlag(val key: String, val enabled: Boolean)
