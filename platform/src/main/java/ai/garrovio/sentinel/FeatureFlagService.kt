package ai.garrovio.sentinel

import ai.garrovio.sentinel.config.ConfigRequest
import ai.garrovio.sentinel.flag.FeatureFlag
import ai.garrovio.sentinel.flag.FeatureFlagRequest
import ai.garrovio.sentinel.quota.FeatureQuota
import ai.garrovio.sentinel.quota.FeatureQuotaRequest
import ai.garrovio.sentinel.quota.UseFeatureQuotaRequest
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.sentinel.store.RestrictionStore
import ai.garrovio.sentinel.store.UsageEntity
import ai.garrovio.types.api.exceptions.CommonAppException

/**
 * Feature flags and quotas. A flag is its remote value, else its static default ([StaticFeatureFlags]), else off.
 * A quota's limit is its remote value, else the request's default; its use is kept in the [restrictionStore]
 * (and in memory, so it holds while the store is turned off), and a use beyond the limit is refused.
 */
class FeatureFlagService(
    private val remoteConfigSource: AppRemoteConfigSource,
    private val restrictionStore: RestrictionStore,
) {
    private var usage: UsageEntity? = null

    fun getFeatureFlag(request: FeatureFlagRequest): FeatureFlag = FeatureFlag(request.key, isEnabled(request.key))

    /** The known flags, each with its value now. */
    fun loadStaticFeatureFlags(): StaticFeatureFlags =
        StaticFeatureFlags(StaticFeatureFlags.defaults.flags.mapValues { (key, _) -> isEnabled(key) })

    @Synchronized
    fun getFeatureQuota(request: FeatureQuotaRequest): FeatureQuota = quota(request.key, request.defaultLimit)

    /** Counts [UseFeatureQuotaRequest.amount] uses, or fails with [QUOTA_EXCEEDED] when they don't fit the quota. */
    @Synchronized
    fun useFeatureQuota(request: UseFeatureQuotaRequest): FeatureQuota {
        require(request.amount > 0) { "A quota is used by a positive amount, not ${request.amount}" }
        val quota = quota(request.key, request.defaultLimit)
        if (quota.used + request.amount > quota.limit) {
            throw CommonAppException("The quota of ${request.key} is used up: ${quota.used} of ${quota.limit}", QUOTA_EXCEEDED)
        }
        val used = quota.used + request.amount
        val updated = usage().let { it.copy(used = it.used + (request.key to used)) }
        usage = updated
        restrictionStore.save(updated)
        return quota.copy(used = used)
    }

    private fun isEnabled(key: String): Boolean =
        remoteConfigSource.getConfigString(ConfigRequest(key))?.toBooleanStrictOrNull()
            ?: StaticFeatureFlags.defaults.flags[key]
            ?: false

    private fun quota(key: String, defaultLimit: Int) = FeatureQuota(
        key = key,
        limit = remoteConfigSource.getConfigString(ConfigRequest(key))?.toIntOrNull() ?: defaultLimit,
        used = usage().used[key] ?: 0,
    )

    private fun usage(): UsageEntity = usage ?: (restrictionStore.load() ?: UsageEntity()).also { usage = it }

    companion object {
        /** The error code of a use refused because the feature's quota is used up. */
        const val QUOTA_EXCEEDED = 4290001
    }
}
