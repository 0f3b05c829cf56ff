/*
 * Sends a PUT request to the owner's API base URI plus the path, using the receiver's HTTP client,
 * and yields the response as received. The body is attached only when it is non-null.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ClientCallPutOrNullInlinedCallPutOrNullClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The owner supplies the base URI and the receiver supplies the client that sends the request,
     * and these two may be different instances. No status check happens here.
     */
    override suspend fun invoke(scope: CoroutineScope): HttpResponse = receiver.client.put("${owner.apiUri}/$path") {
        if (this@ClientCallPutOrNullInlinedCallPutOrNullClosure.body != null) {
            // Outgoing content carries no body type; anything else is typed as Unit.
            if (this@ClientCallPutOrNullInlinedCallPutOrNullClosure.body is OutgoingContent) {
                setBody(this@ClientCallPutOrNullInlinedCallPutOrNullClosure.body)
            } else {
                setBody(this@ClientCallPutOrNullInlinedCallPutOrNullClosure.body, typeInfo<Unit>())
            }
        }
    }
}
