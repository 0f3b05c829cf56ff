package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of an enrichment provider. */
@Serializable
@JvmInline
value class EnrichmentProviderId(val id: String)
