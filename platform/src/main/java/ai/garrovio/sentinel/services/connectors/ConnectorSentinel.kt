package ai.garrovio.sentinel.services.connectors

import ai.garrovio.sentinel.FeatureFlagService
import ai.garrovio.sentinel.StaticFeatureFlags
import ai.garrovio.sentinel.flag.FeatureFlagRequest

/** Which kinds of connectors the product offers. */
class ConnectorSentinel(private val featureFlagService: FeatureFlagService) {
    /** Whether connectors through Fivetran are offered: the [StaticFeatureFlags.FIVETRAN] flag. */
    fun isFivetranEnabled(): Boolean =
        featureFlagService.getFeatureFlag(FeatureFlagRequest(StaticFeatureFlags.FIVETRAN)).enabled
}
