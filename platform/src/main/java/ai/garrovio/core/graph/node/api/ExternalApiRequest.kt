package ai.garrovio.core.graph.node.api

import kotlinx.serialization.Serializable

/** An HTTP request an external API node makes for a row: [method] on [url], with [headers] and [body]. */
@Serializable
data class ExternalApiRequest(
    val method: String = "GET",
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
