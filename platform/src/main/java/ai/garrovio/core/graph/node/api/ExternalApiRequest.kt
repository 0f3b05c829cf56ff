package ai.garrovio.core.graph.node.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.serialization.Serializable

/** An HTTP request an external API node makes for a row: [method] on [url], with [headers] and [body]. */
@Serializable
data class ExternalApiRequest(
    val method: String = "GET",
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
) {
    /** The request for a Ktor client; a body is sent as JSON unless a `Content-Type` header says otherwise. */
    fun buildHttpRequest(): HttpRequestBuilder = HttpRequestBuilder().apply {
        val request = this@ExternalApiRequest
        method = HttpMethod.parse(request.method.uppercase())
        url(request.url)
        request.headers.forEach { (name, value) -> if (!name.equals(HttpHeaders.ContentType, ignoreCase = true)) header(name, value) }
        request.body?.let { text ->
            val contentType = request.headers.entries.firstOrNull { it.key.equals(HttpHeaders.ContentType, ignoreCase = true) }
                ?.let { ContentType.parse(it.value) } ?: ContentType.Application.Json
            setBody(TextContent(text, contentType))
        }
    }
}
