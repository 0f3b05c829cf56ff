package ai.garrovio.backend.common.http

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

// Sends a POST to the api's base URI; the HTTP client comes from the receiver.
class ClientClosure10(
    private val receiver: Client,
    private val api: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse = receiver.client
        .post(urlString = "${api.apiUri}/$path") {
            this@ClientClosure10.body?.let { setBody(it) }
        }
}
