/*
 * Performs an HTTP GET as a suspending function value. The URL comes from apiClient and path,
 * while the request itself goes through receiver's client. requestBody is attached only when it is
 * not null.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Opt-in is needed because body and bodyType are set directly on the request builder.
 */
@OptIn(InternalAPI::class)
class ConnectorsRepositoryClientFillCacheInvokeSuspendInlinedCallGetListClosure1x1(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val requestBody: Any?
) : suspend (CoroutineScope) -> HttpResponse
{
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The parts are joined with one slash and nothing is trimmed, so apiUri "api" and path
        // "connectors" give "api/connectors".
        return receiver.client.get("${apiClient.apiUri}/$path") {
            if(requestBody != null) {
                // Outgoing content is sent as is, anything else is typed as Unit for serialization
                if(requestBody is OutgoingContent) {
                    body = requestBody
                    bodyType = null
                } else {
                    body = requestBody
                    bodyType = typeInfo<Unit>()
                }
            }
        }
    }
}
