/*
 * Sends a PUT to apiPath under the owner client's base URI, but through the receiver's HTTP
 * client. It is packaged as a suspend function of a CoroutineScope, so it can be passed wherever
 * such a lambda is expected.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class DriveItemsRepositoryClientClosure(
    private val receiver: Client,
    private val owner: Client,
    private val apiPath: String,
    private val request: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        return receiver.client.put("${owner.apiUri}/$apiPath") {
            // A null request sends the PUT with no body set.
            if (request != null) {
                body = request
                // OutgoingContent is sent as is, anything else is serialized as a Boolean
                bodyType = if (request is OutgoingContent) null else typeInfo<Boolean>()
            }
        }
    }
}
