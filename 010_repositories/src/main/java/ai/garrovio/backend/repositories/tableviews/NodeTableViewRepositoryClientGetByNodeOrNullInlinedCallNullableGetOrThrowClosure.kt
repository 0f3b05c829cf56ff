/*
 * Builds and sends a GET request as a suspending function of a CoroutineScope, taking the
 * HttpClient from callClient and the base URI from apiClient. invoke joins that URI and path,
 * attaches an optional body, then returns the raw HttpResponse from HttpStatement.execute.
 */
package ai.garrovio.backend.repositories.tableviews

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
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
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class NodeTableViewRepositoryClientGetByNodeOrNullInlinedCallNullableGetOrThrowClosure(private val callClient: Client, private val apiClient: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient: HttpClient = callClient.client
        // With apiUri "base" and path "nodes/7" the URL is "base/nodes/7"; a trailing slash on
        // apiUri or a leading slash on path yields a double slash.
        val urlString = "${apiClient.apiUri}/$path"
        val builder = HttpRequestBuilder()
        builder.url(urlString)
        if (body != null) {
            // The body is sent with the type info of Unit, as the inlined call was generated
            when (body) {
                null -> {
                    builder.body = NullBody
                    builder.bodyType = TypeInfo(Unit::class, unitTypeOrNull())
                }
                is OutgoingContent -> {
                    // OutgoingContent is already encoded, so bodyType stays null and Ktor sends it
                    // unchanged.
                    builder.body = body
                    builder.bodyType = null
                }
                else -> {
                    builder.body = body
                    builder.bodyType = TypeInfo(Unit::class, unitTypeOrNull())
                }
            }
        }
        builder.method = HttpMethod.Get
        // execute returns the response as received; any status check is left to the HttpClient's
        // configuration or the caller.
        return HttpStatement(builder, httpClient).execute()
    }

    /**
     * Falling back to null means a failed reflection lookup never aborts the request; TypeInfo
     * then carries only the Unit class.
     */
    private fun unitTypeOrNull(): KType? = try {
        typeOf<Unit>()
    } catch (e: Throwable) {
        null
    }
}
