/*
 * Sends a GET request to the owner's API base URI joined with the path, through the receiver's
 * HTTP client, and returns the raw response as a suspend function object. A non-null body is
 * attached before sending, while a null body leaves the request without one.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ClientCallNullableGetOrThrowInlinedCallNullableGetOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The URL is a plain string join with one slash, so apiUri "A" and path "b" give "A/b". A path
     * that starts with a slash yields a double slash.
     */
    override suspend fun invoke(scope: CoroutineScope): HttpResponse = receiver.client.get("${owner.apiUri}/$path") {
        if (this@ClientCallNullableGetOrThrowInlinedCallNullableGetOrThrowClosure.body != null) {
            // Outgoing content carries no body type; anything else is typed as Unit.
            if (this@ClientCallNullableGetOrThrowInlinedCallNullableGetOrThrowClosure.body is OutgoingContent) {
                setBody(this@ClientCallNullableGetOrThrowInlinedCallNullableGetOrThrowClosure.body)
            } else {
                setBody(this@ClientCallNullableGetOrThrowInlinedCallNullableGetOrThrowClosure.body, typeInfo<Unit>())
            }
        }
    }
}
