/*
 * Wraps a PUT call as a suspend function object that builds the request and runs it through the
 * receiver's HTTP client. The URL comes from owner and the client from receiver, and a body is
 * attached only when one was given.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

// Sends a PUT to "<apiUri>/<path>" with an optional body and returns the raw response.
@OptIn(InternalAPI::class)
class ClientCallPutOrThrowInlinedCallPutOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Joins with a single slash, so apiUri "a" and path "b/c" give "a/b/c"; a trailing slash
        // on apiUri or a leading slash on path would double it.
        val urlString = "${owner.apiUri}/$path"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Put
        builder.url(urlString)
        // A null body skips this whole block, so the builder keeps its default body.
        body?.also {
            val outgoingContent = it as? OutgoingContent
            if (it == null) {
                builder.body = NullBody
                builder.bodyType = typeInfo<Unit>()
            } else if (outgoingContent != null) {
                // Ready-made content is sent unchanged and carries no type info.
                builder.body = outgoingContent
                builder.bodyType = null
            } else {
                builder.body = it
                builder.bodyType = typeInfo<Unit>()
            }
        }
        builder.method = HttpMethod.Put
        // Suspends until the client returns the response.
        return HttpStatement(builder, receiver.client).execute()
    }
}
