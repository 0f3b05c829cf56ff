/*
 * Issues a PUT to apiClient's apiUri joined with path, through the receiver's HTTP client, and
 * returns the response. It is a suspending function of a coroutine scope that it ignores, and its
 * inputs are fixed at construction, so every call sends to the same address with the same body
 * object.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class FlowsRepositoryClientCreateFlowFromVersionInlinedCallPutOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val requestBody: Any?
) : suspend (CoroutineScope) -> HttpResponse {

    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val response = receiver.client.put("${apiClient.apiUri}/$path") {
            // A null body skips both assignments, so the PUT goes out without a body.
            requestBody?.let {
                // Outgoing content is sent as is, anything else carries the Unit body type
                if (it is OutgoingContent) {
                    this.body = it
                    this.bodyType = null
                } else {
                    this.body = it
                    this.bodyType = typeInfo<Unit>()
                }
            }
        }
        return response
    }
}
