/*
 * Sends an HTTP GET to the client's API base URI joined with a path, as a suspend function object,
 * attaching an optional body to the request.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class EnrichmentApiKeyRepositoryClientFetchKeysAllKeysInvokeSuspendInlinedCallGetListClosure1x1(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The transport comes from receiver and the base URI from client; the scope argument is not
     * used.
     */
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiver.client.get("${client.apiUri}/$path") {
            val requestBody = this@EnrichmentApiKeyRepositoryClientFetchKeysAllKeysInvokeSuspendInlinedCallGetListClosure1x1.body
            // A null body leaves the request without a body.
            if (requestBody != null) {
                // Same as setBody<Unit>(requestBody)
                if (requestBody is OutgoingContent) {
                    // Prebuilt OutgoingContent is sent as is, so no type info is recorded for it.
                    this.body = requestBody
                    bodyType = null
                } else {
                    this.body = requestBody
                    bodyType = typeInfo<Unit>()
                }
            }
        }
}
