/*
 * Builds and executes one HTTP PUT as a suspend function and returns the response. The two Client
 * values play different roles: receiverClient supplies the Ktor client that runs the request,
 * while client supplies the base apiUri.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

// Sends the PUT request for updateFlow; a non-null body is typed as FlowRepositoryEvent.
class FlowsRepositoryClientUpdateFlowInvokeSuspendInlinedCallPutOrThrowClosure2x1(
    private val receiverClient: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(p1: CoroutineScope): HttpResponse {
        val httpClient = receiverClient.client
        // The path is appended after a single slash with no trimming, so a path starting with "/"
        // gives a double slash.
        val urlString = "${client.apiUri}/${path}"
        val requestBody = body
        val builder = HttpRequestBuilder()
        builder.apply {
            method = HttpMethod.Put
            url(urlString)
            // A null body sends the PUT with no body.
            requestBody?.let {
                // Prepared OutgoingContent is sent as-is with no type info; any other object is
                // tagged as FlowRepositoryEvent for serialization.
                if (it is OutgoingContent) {
                    this.body = it
                    bodyType = null
                } else {
                    this.body = it
                    bodyType = typeInfo<FlowRepositoryEvent>()
                }
            }
        }
        builder.method = HttpMethod.Put
        return (HttpStatement(builder, httpClient)).execute()
    }
}
