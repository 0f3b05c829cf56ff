/*
 * Sends an HTTP DELETE as a function object usable wherever a suspend (CoroutineScope) ->
 * HttpResponse is expected. The scope argument goes unused; the request runs on the receiver's
 * client while the base URI comes from apiOwner.
 */
package ai.garrovio.backend.repositories.groups

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class GroupsRepositoryClientRemoveUserFromGroupInlinedCallDeleteOrThrowClosure(
    private val receiver: Client,
    private val apiOwner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse
{
    override suspend fun invoke(scope: CoroutineScope): HttpResponse
    {
        val payload = body
        // The URL joins apiUri and path with a slash, so apiUri "base" and path "groups/7" give
        // "base/groups/7"; a null body sends the DELETE without one.
        return receiver.client.delete("${apiOwner.apiUri}/$path") {
            // Encoded content is sent as is, anything else is typed as Unit
            payload?.let {
                if (it is OutgoingContent) {
                    setBody(it)
                } else {
                    setBody(it, typeInfo<Unit>())
                }
            }
        }
    }
}
