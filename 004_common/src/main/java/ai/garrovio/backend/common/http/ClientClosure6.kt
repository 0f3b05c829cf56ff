package ai.garrovio.backend.common.http

import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

// Sends a GET to the API path; the body is attached only when one is given.
class ClientClosure6(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope: CoroutineScope): HttpResponse =
    receiver.client.get(urlString = "${apiClient.apiUri}/$path") { if (this@ClientClosure6.body != null) setBody(this@ClientClosure6.body) }
}
