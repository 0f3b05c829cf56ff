/*
 * Sends a GET request as a suspendable closure, taking the HTTP engine from one Client and the
 * base URL from the other, and returns the response without reading it.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class FlowsRepositoryClientGetAllInlinedCallGetListClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = receiver.client
        // A single slash joins the two parts, so apiUri "base" and path "flows" give "base/flows".
        val urlString = "${client.apiUri}/$path"
        val builder = HttpRequestBuilder()
        builder.url(urlString)
        // A body is attached only when one is given; a null body sends the request without one.
        if (body != null) {
            builder.setBody(body, typeInfo<Unit>())
        }
        builder.method = HttpMethod.Get
        val response = httpClient.request(builder)
        return response
    }
}
