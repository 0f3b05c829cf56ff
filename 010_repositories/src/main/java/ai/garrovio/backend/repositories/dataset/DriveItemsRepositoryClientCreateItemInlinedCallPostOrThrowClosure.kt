/*
 * Wraps one POST call as a suspend function value; invoking it sends requestBody to the api
 * client's base URI joined with path, over the receiver client's connection, and returns the raw
 * HttpResponse.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

// Posts the optional body to "<apiUri>/<path>", typed as DriveItemInfo.
class DriveItemsRepositoryClientCreateItemInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val api: Client,
    private val path: String,
    private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The connection comes from receiver, while the base URI comes from api.
        val httpClient = receiver.client
        return httpClient.post(api.apiUri + "/" + path) {
            // When requestBody is null, this block is skipped and no body or body type is set.
            requestBody?.let {
                when (it) {
                    null -> {
                        body = NullBody
                        bodyType = typeInfo<DriveItemInfo>()
                    }
                    is OutgoingContent -> {
                        // Prebuilt content is sent as is, and a null bodyType leaves it
                        // unconverted.
                        body = it
                        bodyType = null
                    }
                    else -> {
                        // Any other object is tagged with the DriveItemInfo type so a configured
                        // serializer can encode it.
                        body = it
                        bodyType = typeInfo<DriveItemInfo>()
                    }
                }
            }
        }
    }
}
