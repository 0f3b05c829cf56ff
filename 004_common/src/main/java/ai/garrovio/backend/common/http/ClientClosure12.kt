package ai.garrovio.backend.common.http

import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

/** Sends a PUT to [path] under the API URI, with [body] typed as `Unit` when present. */
class ClientClosure12(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        return receiver.client.put("${owner.apiUri}/$path") {
            this@ClientClosure12.body?.let {
                setBody<Any>(it)
            }
        }
    }
}
