package ai.garrovio.sentinel.quota

import kotlinx.serialization.Serializable

/** Asks for the quota of feature [key]; [defaultLimit] is its limit when the remote configuration sets none. */
@Serializable
data class FeatureQuotaRequest(val key: String, val defaultLimit: Int = 0)

/** Uses [amount] of the quota of feature [key]; [defaultLimit] as in [FeatureQuotaRequest]. */
@Serializable
data class UseFeatureQuotaRequest(val key: String, val defaultLimit: Int = 0, val amount: Int = 1)

/** How much of the quota of feature [key] is [used], of its [limit]. */
@Serializable
data class FeatureQuota(val key: String, val limit: Int, val used: Int)
