/*
 * Sends a POST request and returns its response, as a function object that a coroutine can suspend
 * on. `invoke` builds the URL by joining the `apiUri` of `apiClient` and `path` with a slash. It
 * attaches `body` only when one is given. It then runs the request on the HTTP client held by
 * `client`.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.backend.common.http.Client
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

class GroupsRepositoryClientAddUserIntoGroupInlinedCallPostOrThrowClosure(
    private val client: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = client.client
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        // For example, `apiUri` "base" and `path` "groups/5" give "base/groups/5". A `path` that
        // starts with a slash would give a double slash.
        builder.url(apiClient.apiUri + "/" + path)
        if (body != null) {
            val it: Any? = body
            // The body type is always reported as Unit
            when (it) {
                null -> {
                    builder.body = NullBody
                    builder.bodyType = typeInfo<Unit>()
                }
                is OutgoingContent -> {
                    builder.body = it
                    builder.bodyType = null
                }
                else -> {
                    builder.body = it
                    builder.bodyType = typeInfo<Unit>()
                }
            }
        }
        builder.method = HttpMethod.Post
        return HttpStatement(builder, httpClient).execute()
    }
}
