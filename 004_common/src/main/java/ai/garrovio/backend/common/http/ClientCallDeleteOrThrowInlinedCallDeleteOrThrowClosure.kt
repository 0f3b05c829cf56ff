/*
 * Sends an HTTP DELETE through Ktor as a suspend function: invoke builds the request from path and
 * optional body, wraps it in an HttpStatement and executes it. The client comes from receiver,
 * while the base URL comes from outer.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.KType
import kotlin.reflect.typeOf

import kotlinx.coroutines.CoroutineScope

/**
 * Sends a DELETE request to `apiUri/path`, attaching [body] when it is present.
 */
class ClientCallDeleteOrThrowInlinedCallDeleteOrThrowClosure(
    internal val receiver: Client,
    internal val outer: Client,
    internal val path: String,
    internal val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = receiver.client
        // Path is appended without trimming, so apiUri ending in /v1 with path items/7 gives
        // .../v1/items/7, and a leading slash in path yields a double slash.
        val urlString = "${outer.apiUri}/$path"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Delete
        builder.url(urlString)
        // With a null body nothing is assigned, so the builder keeps Ktor's default empty content.
        if (body != null) {
            val content: Any? = body
            if (content == null) {
                builder.body = NullBody
                val type: KType? = try {
                    typeOf<Unit>()
                } catch (e: Throwable) {
                    null
                }
                builder.bodyType = TypeInfo(Unit::class, type)
            } else if (content is OutgoingContent) {
                // OutgoingContent is already encoded, so it is sent as is, without type info.
                builder.body = content
                builder.bodyType = null
            } else {
                builder.body = content
                val type: KType? = try {
                    typeOf<Unit>()
                } catch (e: Throwable) {
                    null
                }
                builder.bodyType = TypeInfo(Unit::class, type)
            }
        }
        builder.method = HttpMethod.Delete
        val statement = HttpStatement(builder, httpClient)
        // The scope parameter is unused.
        return statement.execute()
    }
}
