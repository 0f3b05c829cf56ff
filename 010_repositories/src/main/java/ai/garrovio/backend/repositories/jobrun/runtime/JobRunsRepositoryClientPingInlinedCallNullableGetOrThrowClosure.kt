/*
 * Sends a GET request to the enclosing client's apiUri joined by a slash to the given path, runs
 * it on the receiver's HTTP client and returns the raw HttpResponse. The class is itself a suspend
 * function of a CoroutineScope, so callers can invoke it like a lambda. The scope argument is not
 * used. A non-null body is attached to the request before the method is set.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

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

class JobRunsRepositoryClientPingInlinedCallNullableGetOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // the HTTP client comes from the receiver, the base URI from the enclosing client
        val httpClient = receiver.client
        // For example, apiUri "A" and path "p" give "A/p". A path that already starts with a slash
        // gives a double slash.
        val urlString = client.apiUri + "/" + path
        val builder = HttpRequestBuilder()
        builder.url(urlString)
        if (body != null) {
            if (body == null) {
                builder.body = NullBody
                builder.bodyType =
                    TypeInfo(
                        Unit::class,
                        try {
                            typeOf<Unit>()
                        } catch (e: Throwable) { null }
                    )
            } else {
                // Ready-made OutgoingContent is sent as it is, so no body type is recorded for
                // serialization.
                if (body is OutgoingContent) {
                    builder.body = body
                    builder.bodyType = null
                } else {
                    builder.body = body
                    builder.bodyType =
                        TypeInfo(
                            Unit::class,
                            try {
                                typeOf<Unit>()
                            } catch (e: Throwable) { null }
                        )
                }
            }
        }
        builder.method = HttpMethod.Get
        return HttpStatement(builder, httpClient).execute()
    }
}
