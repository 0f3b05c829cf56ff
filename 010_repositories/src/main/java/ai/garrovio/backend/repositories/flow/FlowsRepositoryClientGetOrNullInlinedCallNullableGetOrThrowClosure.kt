/*
 * Sends a GET request with the Ktor client taken from one Client, to a URL built from another
 * Client's API base and a path, with an optional body. The constructor only stores these values.
 * All request work happens in invoke, which fills an HttpRequestBuilder, executes it and returns
 * the raw response.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FlowsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure : suspend (CoroutineScope) -> HttpResponse {
    constructor(source: Client, apiClient: Client, path: String, body: Any?) {
        this.source = source
        this.apiClient = apiClient
        this.path = path
        this.body = body
    }

    private val source: Client

    private val apiClient: Client

    private val path: String

    private val body: Any?

    @OptIn(InternalAPI::class)
    override suspend fun invoke(p1: CoroutineScope): HttpResponse {
        val client = source.client
        // The path is joined with one slash, so base /api and path flows/1 give /api/flows/1.
        val url = apiClient.apiUri + "/" + path
        val builder = HttpRequestBuilder()
        builder.url(url)
        // When the body is null, neither body nor bodyType is set.
        body?.let {
            if (it is OutgoingContent) {
                builder.body = it
                // OutgoingContent is passed through as the body with bodyType cleared.
                builder.bodyType = null
            } else {
                // Plain bodies are sent with the body type reported as Unit
                builder.body = it
                val type: KType? = try {
                    typeOf<Unit>()
                } catch (e: Throwable) {
                    null
                }
                builder.bodyType = TypeInfo(Unit::class, type)
            }
        }
        builder.method = HttpMethod.Get
        // The scope argument is not used, and the response is returned without checking its
        // status.
        return HttpStatement(builder, client).execute()
    }
}
