package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The id of one query of an enrichment provider. */
@Serializable
@JvmInline
value class EnrichmentProviderQueryId(val id: String)
