/*
 * Builds FeatureFlagService from a remote config lambda over a map and a RestrictionStore. It
 * checks that flags fall back to their static defaults unless a remote string overrides them, and
 * that quota use is counted in the store. Sharing one MemoryStore between services lets a fresh
 * service see the earlier use.
 */
package ai.garrovio.sentinel

import ai.garrovio.sentinel.flag.FeatureFlagRequest
import ai.garrovio.sentinel.quota.FeatureQuotaRequest
import ai.garrovio.sentinel.quota.UseFeatureQuotaRequest
import ai.garrovio.sentinel.services.connectors.ConnectorSentinel
import ai.garrovio.sentinel.source.AppRemoteConfigSource
import ai.garrovio.sentinel.store.RestrictionStore
import ai.garrovio.sentinel.store.UsageEntity
import ai.garrovio.types.api.exceptions.CommonAppException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FeatureFlagServiceTest {
    /**
     * Holds a single UsageEntity in memory, and its state outlives the services that use it.
     */
    private class MemoryStore : RestrictionStore {
        var entity: UsageEntity? = null
        override fun save(entity: UsageEntity) { this.entity = entity }
        override fun load() = entity
        override fun remove() { entity = null }
    }

    /**
     * The remote source ignores its second argument and returns null for keys missing from the
     * map.
     */
    private fun service(remote: Map<String, String> = emptyMap(), store: RestrictionStore = MemoryStore()) =
        FeatureFlagService(AppRemoteConfigSource { key, _ -> remote[key] }, store)

    private fun FeatureFlagService.flag(key: String) = getFeatureFlag(FeatureFlagRequest(key)).enabled

    @Test
    fun `a flag is its static default unless the remote configuration overrides it, and Fivetran follows its flag`() {
        val defaults = service()
        // The static connector flag is on by default, and a key that is not static is off.
        assertTrue(defaults.flag(StaticFeatureFlags.FIVETRAN))
        assertFalse(defaults.flag("unknown"))
        assertEquals(StaticFeatureFlags.defaults, defaults.loadStaticFeatureFlags())
        assertTrue(ConnectorSentinel(defaults).isFivetranEnabled())

        val overridden = service(mapOf(StaticFeatureFlags.FIVETRAN to "false", "unknown" to "true"))
        assertFalse(overridden.flag(StaticFeatureFlags.FIVETRAN))
        assertTrue(overridden.flag("unknown"))
        // Only static flags are listed, so the overridden unknown key does not appear.
        assertEquals(mapOf(StaticFeatureFlags.FIVETRAN to false), overridden.loadStaticFeatureFlags().flags)
        assertFalse(ConnectorSentinel(overridden).isFivetranEnabled())
    }

    @Test
    fun `a used up quota refuses the next use, also after a restart, and the remote limit overrides the default`() {
        val store = MemoryStore()
        val flags = service(store = store)
        // Using 2 and then 1 reaches the limit of 3. The next use is refused and leaves the count
        // at 3.
        flags.useFeatureQuota(UseFeatureQuotaRequest("export", defaultLimit = 3, amount = 2))
        assertEquals(3, flags.useFeatureQuota(UseFeatureQuotaRequest("export", defaultLimit = 3)).used)
        val refused = assertFailsWith<CommonAppException> { flags.useFeatureQuota(UseFeatureQuotaRequest("export", defaultLimit = 3)) }
        assertEquals(FeatureFlagService.QUOTA_EXCEEDED, refused.errorCode)
        assertEquals(3, flags.getFeatureQuota(FeatureQuotaRequest("export", defaultLimit = 3)).used)

        // A new service on the same store still refuses, because the count was saved.
        assertFailsWith<CommonAppException> { service(store = store).useFeatureQuota(UseFeatureQuotaRequest("export", defaultLimit = 3)) }
        // With no default limit and no remote value, the first use is refused.
        assertFailsWith<CommonAppException> { service().useFeatureQuota(UseFeatureQuotaRequest("no-limit-given")) }
        // The remote "4" replaces the default 3, so the stored count can rise from 3 to 4.
        assertEquals(4, service(mapOf("export" to "4"), store).useFeatureQuota(UseFeatureQuotaRequest("export", defaultLimit = 3)).used)
    }
}
