/*
 * Sends a POST request as a suspendable function object. The receiver's HTTP client posts to the
 * owner's API URI joined with a path. An optional body goes with it, typed as FlowId unless it is
 * already encoded content.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class FlowsRepositoryClientCopyDataFlowInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse
{
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse
    {
        val requestBody = body

        // The URL comes from owner.apiUri while the request goes through receiver.client, so the
        // two Clients can differ.
        val response =
            receiver.client.post(urlString = "${owner.apiUri}/${path}")
            {
                // A null body leaves the request with no content set.
                if (requestBody != null)
                {
                    // Already encoded content is sent as is, anything else is serialized as FlowId
                    if (requestBody is OutgoingContent)
                    {
                        this.body = requestBody
                        bodyType = null
                    }
                    else
                    {
                        this.body = requestBody
                        bodyType = typeInfo<FlowId>()
                    }
                }
            }

        return response
    }
}
