/*
 * A suspending function object that assembles a Ktor PUT request on each call and executes it,
 * returning the raw HTTP response. Two clients play separate roles: one supplies the base URI and
 * the other supplies the HTTP engine that sends the request.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.http.Client

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlinx.coroutines.CoroutineScope

import kotlin.reflect.typeOf

// Sends a PUT request with the given body to "<apiUri>/<path>".
public class GraphMemoryRepositoryClientUpdateInlinedCallPutOrThrowClosure(
    private val requestClient: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Each invocation gets a fresh builder, so repeated calls share no request state.
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Put
        // The path is joined with a single slash and no trimming: apiUri "A" and path "p" give
        // "A/p", while apiUri "A/" gives "A//p".
        builder.url("${apiClient.apiUri}/$path")
        // With a null body, neither a body nor a body type is set on the builder.
        if (body != null) {
            if (body == null) {
                builder.body = NullBody
                builder.bodyType = TypeInfo(
                    DictionariesRepositoryEvent::class,
                    try {
                        typeOf<DictionariesRepositoryEvent>()
                    } catch (t: Throwable) {
                        null
                    }
                )
            } else if (body is OutgoingContent) {
                builder.body = body
                builder.bodyType = null
            } else {
                builder.body = body
                builder.bodyType = TypeInfo(
                    DictionariesRepositoryEvent::class,
                    try {
                        typeOf<DictionariesRepositoryEvent>()
                    } catch (t: Throwable) {
                        null
                    }
                )
            }
        }
        builder.method = HttpMethod.Put
        // The request goes through requestClient's client; apiClient only contributes the URL
        // base.
        return HttpStatement(builder, requestClient.client).execute()
    }
}
