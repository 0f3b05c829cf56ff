/*
 * Sends a GET request to a path under the owner client's API URI through the receiver client's
 * HTTP client, then returns the executed response. Any body is attached before the method is set.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

@OptIn(InternalAPI::class)
class TeamsRepositoryClientFindTeamByNameInlinedCallGetListClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(p1: CoroutineScope): HttpResponse {
        val httpClient = receiver.client
        // The base comes from owner, not receiver, joined by a single slash: apiUri "base" and
        // path "teams" give "base/teams".
        val urlString = owner.apiUri + "/" + path
        val builder = HttpRequestBuilder()
        builder.url(urlString)

        // A null body leaves the builder's default body in place.
        if (body != null) {
            // OutgoingContent keeps a null bodyType, while any other object is tagged with Unit
            // type info.
            if (body is OutgoingContent) {
                builder.body = body
                builder.bodyType = null
            } else {
                builder.body = body
                builder.bodyType = typeInfo<Unit>()
            }
        }

        builder.method = HttpMethod.Get
        return HttpStatement(builder, httpClient).execute()
    }
}
