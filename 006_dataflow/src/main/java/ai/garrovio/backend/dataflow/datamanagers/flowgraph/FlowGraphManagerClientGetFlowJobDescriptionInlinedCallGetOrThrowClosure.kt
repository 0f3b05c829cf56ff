/*
 * Sends a GET request to the path under apiClient's base URI and attaches the optional body when
 * one is given. The coroutine scope passed to invoke is not used.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class FlowGraphManagerClientGetFlowJobDescriptionInlinedCallGetOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Copied to a local because, inside the request builder block, the name body refers to the
        // builder's own property.
        val requestBody = body
        // The receiver supplies the HTTP client and apiClient only the base URI, and a slash is
        // always placed between that URI and path.
        return receiver.client.get("${apiClient.apiUri}/$path") {
            if (requestBody != null) {
                // Outgoing content carries no body type; anything else is typed as Unit
                if (requestBody is OutgoingContent) {
                    this.body = requestBody
                    bodyType = null
                } else {
                    this.body = requestBody
                    bodyType = typeInfo<Unit>()
                }
            }
        }
    }
}
