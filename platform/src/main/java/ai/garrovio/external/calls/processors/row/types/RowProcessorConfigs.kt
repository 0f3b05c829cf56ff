package ai.garrovio.external.calls.processors.row.types

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.nodes.ExternalAPIInfo
import ai.garrovio.types.graph.expression.FieldType

/** The request an external API node makes per row. */
data class ApiRowProcessorConfig(val externalAPIInfo: ExternalAPIInfo)

/** The request an API table node makes once. */
data class ApiTableProcessorConfig(val externalAPIInfo: ExternalAPIInfo)

/** An enrichment node's calls: its query and parameters, the answer's [type], the key and the compiled request. */
data class EnrichmentRowProcessorConfig(
    val enrichmentProviderQuery: EnrichmentProviderQuery,
    val queryParameters: List<DeclaredEnrichmentQueryParameter>,
    val type: FieldType,
    val apiKey: String,
    val externalApiInfo: ExternalAPIInfo,
)

/** An API search node's searches: its query and parameters, the compiled request, the key, and the rows a search may give. */
data class ApiSearchRowProcessorConfig(
    val enrichmentProviderQuery: EnrichmentProviderQuery,
    val nodeQueryParameters: List<DeclaredEnrichmentQueryParameter>,
    val apiRequest: ExternalApiRequest,
    val apiKey: EnrichmentApiKeyDescriptor,
    val maxRowsPerSearch: Int,
)
