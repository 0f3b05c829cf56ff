/*
 * Issues a POST to apiClient's apiUri joined with path, through the receiver's HTTP client, and
 * returns the response. The coroutine scope argument is unused, and every call sends to the same
 * address with the same body object.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class FlowsRepositoryClientCreateInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val requestBody: Any?
) : suspend (CoroutineScope) -> HttpResponse {

    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // With apiUri "api" and path "flows", the address becomes "api/flows", because a slash is
        // always placed between the two parts.
        val response = receiver.client.post("${apiClient.apiUri}/$path") {
            // When requestBody is null, neither body nor bodyType is set, so the POST carries no
            // body.
            requestBody?.let {
                // Outgoing content is sent as is, anything else is serialized as an event
                if (it is OutgoingContent) {
                    this.body = it
                    this.bodyType = null
                } else {
                    this.body = it
                    this.bodyType = typeInfo<FlowRepositoryEvent>()
                }
            }
        }
        return response
    }
}
