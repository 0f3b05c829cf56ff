/*
 * Serializable list of enrichment provider names; version falls back to v0 when absent.
 */
package ai.garrovio.backend.exampleData.enrichment

import kotlinx.serialization.Serializable

@Serializable
public data class EnrichmentProvidersList(val version: String? = "v0", val enrichmentProviders: List<String>)
