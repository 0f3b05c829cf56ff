package ai.garrovio.graph.nodes.builders

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.EnrichmentNode

/** Changes an enrichment node step by step: set what changes, then [build]. */
class EnrichmentNodeBuilder(private val node: EnrichmentNode) {
    var apiKey: EnrichmentApiKeyDescriptor = node.apiKey

    fun build(): EnrichmentNode = node.copy(apiKey = apiKey)
}

/** Changes an API search node step by step: set what changes, then [build]. */
class APISearchNodeBuilder(private val node: APISearchNode) {
    var apiKey: EnrichmentApiKeyDescriptor = node.apiKey

    fun build(): APISearchNode = node.copy(apiKey = apiKey)
}
