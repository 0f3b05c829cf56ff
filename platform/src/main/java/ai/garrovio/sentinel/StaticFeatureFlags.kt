package ai.garrovio.sentinel

import kotlinx.serialization.Serializable

/** The feature flags the product knows, by key: each has a static default that the remote configuration may override. */
@Serializable
data class StaticFeatureFlags(val flags: Map<String, Boolean>) {
    companion object {
        /** Whether connectors through Fivetran are offered; whether their use is paid for is the ELT service's check. */
        const val FIVETRAN = "fivetran-enabled"

        val defaults = StaticFeatureFlags(mapOf(FIVETRAN to true))
    }
}
