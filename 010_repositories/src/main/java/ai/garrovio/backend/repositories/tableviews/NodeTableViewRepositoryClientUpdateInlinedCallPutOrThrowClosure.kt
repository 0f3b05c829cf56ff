/*
 * Sends one PUT request as a suspend function of a coroutine scope. The URL comes from owner's
 * apiUri, but the request runs on receiver's HTTP client. The response is returned to the caller
 * as it is.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class NodeTableViewRepositoryClientUpdateInlinedCallPutOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Put
        // Joins the two parts with one slash and trims nothing, so apiUri "base" and path "v/1"
        // give "base/v/1".
        builder.url(owner.apiUri + "/" + path)

        // A null body sends the request with no content set.
        if (body != null) {
            // Outgoing content carries no body type; any other body is typed as NodeTableViewRepositoryEvent
            if (body is OutgoingContent) builder.setBody(body) else builder.setBody(body, typeInfo<NodeTableViewRepositoryEvent>())
        }

        builder.method = HttpMethod.Put
        return HttpStatement(builder, receiver.client).execute()
    }
}
