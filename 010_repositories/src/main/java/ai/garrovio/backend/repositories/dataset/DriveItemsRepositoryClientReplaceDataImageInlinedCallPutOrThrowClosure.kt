/*
 * Sends a PUT request whose URL is built from one Client's apiUri, using the HTTP client held by
 * another Client, and returns the response. The class is a suspend function value, so the request
 * is sent only when it is invoked.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.http.Client
import ai.garrovio.core.graph.dataimage.DataImage
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class DriveItemsRepositoryClientReplaceDataImageInlinedCallPutOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = receiver.client
        // The base URI and path are joined with exactly one slash and no trimming; for example, a
        // base ending in "/v1" and the path "items/7" give "/v1/items/7".
        val urlString = "${apiClient.apiUri}/$path"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Put
        builder.url(urlString)
        // When the body is null, nothing is assigned, so the builder's default empty body is sent.
        if (body != null) {
            // Outgoing content is sent as is; any other body is typed as DataImage for serialization
            if (body is OutgoingContent) {
                builder.body = body
                builder.bodyType = null
            } else {
                builder.body = body
                builder.bodyType = typeInfo<DataImage>()
            }
        }
        builder.method = HttpMethod.Put
        // The request runs on the receiver's HTTP client, not on apiClient's.
        return HttpStatement(builder, httpClient).execute()
    }
}
