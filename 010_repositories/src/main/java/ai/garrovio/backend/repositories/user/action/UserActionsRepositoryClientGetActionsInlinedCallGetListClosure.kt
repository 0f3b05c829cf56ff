package ai.garrovio.backend.repositories.user.action

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a GET request with an optional body to the sync server.
 */
class UserActionsRepositoryClientGetActionsInlinedCallGetListClosure(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

  @OptIn(InternalAPI::class)
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    return receiver.client.get {
      this.url("${apiClient.apiUri}/${path}")
      if (requestBody != null) {
        // Outgoing content carries its own serialization, so no body type is set for it
        if (requestBody is OutgoingContent) {
          this.body = requestBody
          this.bodyType = null
        } else {
          this.body = requestBody
          this.bodyType = typeInfo<Unit>()
        }
      }
    }
  }
}
