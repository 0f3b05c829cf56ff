/*
 * Packages a GET call as a suspend function object: invoking it sends the request with one
 * Client's HTTP client to the other Client's apiUri joined to path by a slash, attaching body when
 * present.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.identifiers.FileLinkId
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class FileLinksRepositoryClientGetWriteS3FileLinkInlinedCallGetOrThrowClosure(
    private val client: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Kept in a local because inside the builder lambda, body names the request builder's own
        // property.
        val requestBody = body
        return client.client.get(apiClient.apiUri + "/" + path) {
            // A null body leaves the request without content.
            if (requestBody != null) {
                this.body = requestBody
                // Ready-made content carries no type info; anything else is serialized as a FileLinkId
                bodyType = if (requestBody is OutgoingContent) null else typeInfo<FileLinkId>()
            }
        }
    }
}
