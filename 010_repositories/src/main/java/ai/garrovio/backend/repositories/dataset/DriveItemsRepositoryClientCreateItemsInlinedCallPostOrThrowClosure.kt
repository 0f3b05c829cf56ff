/*
 * Wraps one POST request as a suspending function of a coroutine scope, so a caller can run it
 * later and get the raw HttpResponse. The HTTP client comes from receiver and the base URI from
 * client.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class DriveItemsRepositoryClientCreateItemsInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The URL is apiUri, one slash and path with no trimming, so a path that starts with a
        // slash gives a double slash.
        return receiver.client.post(client.apiUri + "/" + path) {
            // A null requestBody sends the POST with no body.
            requestBody?.let {
                // Ready-made content carries no body type; anything else is sent as a list of drive items.
                if (it is OutgoingContent) {
                    setBody(it)
                } else {
                    setBody(it, typeInfo<List<DriveItemInfo>>())
                }
            }
        }
    }
}
