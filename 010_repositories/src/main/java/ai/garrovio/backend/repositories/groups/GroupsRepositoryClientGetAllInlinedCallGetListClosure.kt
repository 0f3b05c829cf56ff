/*
 * Wraps one HTTP GET as a suspending function of a CoroutineScope that returns the raw
 * HttpResponse. The URL comes from sender's apiUri, but the request goes through receiver's
 * client, and an optional body is attached first.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class GroupsRepositoryClientGetAllInlinedCallGetListClosure(
    private val receiver: Client,
    private val sender: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {

    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val requestBody = body
        // A single slash joins the parts, so apiUri "base" and path "groups" give "base/groups".
        return receiver.client.get(sender.apiUri + "/" + path) {
            if (requestBody != null) {
                // OutgoingContent is set with no type info; any other non-null body is tagged as
                // Unit.
                if (requestBody is OutgoingContent) {
                    this.body = requestBody
                    bodyType = null
                } else {
                    this.body = requestBody
                    bodyType = typeInfo<Unit>()
                }
            }
        }
    }
}
