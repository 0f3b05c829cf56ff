/*
 * Acts as a suspending function of a coroutine scope that builds and executes one HTTP request,
 * and it never reads the scope argument. The URL string is formed first; the builder then gets the
 * URL, an optional body and, last, the method. It is then wrapped with owner's client into a
 * statement whose execution returns the response.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

// Sends a GET request to "<apiUri>/<path>", attaching the body when one is given.
class FileLinksRepositoryClientGetOrNullLambdaInlinedCallNullableGetOrThrowClosure0x1(
    private val owner: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The HTTP client comes from owner while the base URI comes from apiClient, so the two
        // Client instances need not be the same.
        val httpClient: HttpClient = owner.client
        val urlString = "${apiClient.apiUri}/${path}"
        val builder: HttpRequestBuilder = run {
            val builder = HttpRequestBuilder()
            builder.url(urlString)
            if (body != null) {
                if (body == null) {
                    builder.body = NullBody
                    builder.bodyType = typeInfo<Unit>()
                } else if (body is OutgoingContent) {
                    // OutgoingContent is passed through unchanged, with no body type set.
                    builder.body = body
                    builder.bodyType = null
                } else {
                    builder.body = body
                    builder.bodyType = typeInfo<Unit>()
                }
            }
            builder.method = HttpMethod.Get
            builder
        }
        val statement: HttpStatement = HttpStatement(builder, httpClient)
        return statement.execute()
    }
}
