/*
 * Runs one Ktor GET call as a suspend function object: receiver supplies the HTTP client, owner
 * supplies the base apiUri, and the optional body is set inside the request builder.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

// Sends a GET request to "<apiUri>/<path>", attaching the body only when one is given.
class FlowsRepositoryClientGetFlowVersionDescriptorsInlinedCallGetOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val client = receiver.client

        val urlString = "${owner.apiUri}/$path"

        return client.get(urlString) {
            // The qualified this picks the closure's body, because plain body here means the
            // request's own; a null body sends no body.
            this@FlowsRepositoryClientGetFlowVersionDescriptorsInlinedCallGetOrThrowClosure.body?.let {
                // OutgoingContent is sent as it is with no type info, while any other value is
                // tagged as Unit.
                if (it is OutgoingContent) {
                    this.body = it
                    bodyType = null
                } else {
                    this.body = it
                    bodyType = typeInfo<Unit>()
                }
            }
        }
    }
}
