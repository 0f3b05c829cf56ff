/*
 * Sends a GET request through receiver's HTTP client to client.apiUri joined to path by a slash,
 * attaching body only when non-null, and returns the raw response.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class FlowGraphManagerClientGetRecentFlowsInlinedCallGetListClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiver.client.get(client.apiUri + "/" + path) {
            if (body != null) {
                val it = body
                // Non-content bodies are sent with Unit type info
                if (it is OutgoingContent) {
                    setBody(it)
                } else {
                    setBody(it, typeInfo<Unit>())
                }
            }
        }
}
