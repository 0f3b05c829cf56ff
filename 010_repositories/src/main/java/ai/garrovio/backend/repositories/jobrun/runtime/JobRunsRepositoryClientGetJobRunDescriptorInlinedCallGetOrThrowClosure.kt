/*
 * Wraps one HTTP GET as a suspend function value over a CoroutineScope, returning the raw
 * HttpResponse to whoever invokes it.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClientGetJobRunDescriptorInlinedCallGetOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    // The HTTP client comes from the receiver, the base URI from the owner
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The path is joined to apiUri with one slash, so apiUri "base" and path "runs/7" give
        // "base/runs/7".
        return receiver.client.get("${owner.apiUri}/$path") {
            // When body is null, setBody is skipped and the GET is sent with no payload.
            body?.let { setBody(it, typeInfo<Unit>()) }
        }
    }
}
