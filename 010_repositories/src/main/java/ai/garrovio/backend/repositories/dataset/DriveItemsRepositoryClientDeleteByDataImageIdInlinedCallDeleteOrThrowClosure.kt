/*
 * Wraps one DELETE request as a suspending function of a coroutine scope that returns the raw
 * HttpResponse. Requests go out through receiver's HTTP client to an address built from client's
 * base URI.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The path is joined after apiUri with exactly one added slash.
        return receiver.client.delete(client.apiUri + "/" + path) {
            // A null requestBody leaves the DELETE without a body.
            requestBody?.let {
                // Ready-made content carries no body type; anything else is typed as Unit.
                if (it is OutgoingContent) {
                    setBody(it)
                } else {
                    setBody(it, typeInfo<Unit>())
                }
            }
        }
    }
}
