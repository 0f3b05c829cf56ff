/*
 * Sends a GET request through the receiver's HTTP client to the owner's API base joined with a
 * path, attaching the body only when one is given.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class ClientCallNullableGetOrThrowInlinedCallGetOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // For example, an apiUri of "base/api" and a path of "users" give "base/api/users".
        val urlString = "${owner.apiUri}/$path"
        // The base URL comes from owner but the request goes through receiver's client, so the two
        // Client instances can differ.
        return receiver.client.get(urlString) {
            // The body is only attached when one was given
            if (this@ClientCallNullableGetOrThrowInlinedCallGetOrThrowClosure.body != null) {
                setBody(this@ClientCallNullableGetOrThrowInlinedCallGetOrThrowClosure.body)
            }
        }
    }
}
