/*
 * Sends a GET request to a path under an API base address and returns the response, as a
 * suspendable block whose scope argument is unused. The HTTP client is taken from one Client and
 * the base address from another, which may be the same object.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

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

class JobRunTablesRepositoryClientClosure3(
    private val inlineOwner: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = inlineOwner.client
        // A slash is always inserted, so apiUri "base" with path "t/1" gives "base/t/1"; a path
        // with a leading slash would give a double slash.
        val urlString = owner.apiUri + "/" + path
        val builder = HttpRequestBuilder()
        builder.url(urlString)
        // The body is attached to the GET request only when one is given
        if (body != null) {
            // Ready-made content is passed through as is, with no type information.
            if (body is OutgoingContent) {
                builder.body = body
                builder.bodyType = null
            } else {
                builder.body = body
                builder.bodyType = typeInfo<Unit>()
            }
        }
        builder.method = HttpMethod.Get
        // The request is sent only here, after the URL, body and method are all set on the
        // builder.
        return HttpStatement(builder, httpClient).execute()
    }
}
