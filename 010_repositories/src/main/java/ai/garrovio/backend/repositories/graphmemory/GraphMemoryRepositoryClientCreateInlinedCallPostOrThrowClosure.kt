/*
 * Sends a POST request as a suspending function value: the URL joins the apiUri of owner and path
 * with a slash, and the request runs on the HTTP client of receiver. The scope argument is not
 * used.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/** Posts [body] to `<apiUri>/<path>` of [owner] using the HTTP client of [receiver]. */
class GraphMemoryRepositoryClientCreateInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiver.client.post("${owner.apiUri}/$path") {
            // With a null body, setBody is never called, so the request goes out without content.
            if (this@GraphMemoryRepositoryClientCreateInlinedCallPostOrThrowClosure.body != null) {
                setBody(this@GraphMemoryRepositoryClientCreateInlinedCallPostOrThrowClosure.body, typeInfo<DictionariesRepositoryEvent>())
            }
        }
}
