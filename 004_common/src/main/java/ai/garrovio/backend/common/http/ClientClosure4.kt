package ai.garrovio.backend.common.http

import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a DELETE request to `<apiUri>/<path>`, attaching [body] typed as [Unit] only when it is present.
 * [caller] supplies the HTTP client, [client] supplies the API base URI.
 */
class ClientClosure4(
    private val caller: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        caller.client.delete("${client.apiUri}/$path") {
            this@ClientClosure4.body?.let { setBody(it, typeInfo<Unit>()) }
        }
}
