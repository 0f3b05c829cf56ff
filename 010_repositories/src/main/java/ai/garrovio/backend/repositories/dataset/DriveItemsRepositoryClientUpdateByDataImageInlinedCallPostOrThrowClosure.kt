/*
 * Sends a POST request as a suspend function of a coroutine scope, returning the raw response. The
 * request goes through the receiver's HTTP client to the api client's base URI joined with the
 * path.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.http.Client
import ai.garrovio.core.graph.dataimage.DataImage
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class DriveItemsRepositoryClientUpdateByDataImageInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val payload = body
        return receiver.client.post {
            // The address comes from apiClient, but the request itself goes through receiver's
            // client.
            url("${apiClient.apiUri}/$path")

            // With a null body, the request is sent with no body set.
            if (payload != null) {
                // Outgoing content carries its own type; anything else is typed as a data image
                if (payload is OutgoingContent) setBody(payload) else setBody(payload, typeInfo<DataImage>())
            }
        }
    }
}
