package ai.garrovio.backend.repositories.user.action

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a POST request with an optional [UserActionDTO] body to the sync server.
 */
class UserActionsRepositoryClientCreateActionInlinedCallPostOrThrowClosure(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val dto: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

  @OptIn(InternalAPI::class)
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    return receiver.client.post {
      this.url("${apiClient.apiUri}/${path}")
      this.method = HttpMethod.Post
      if (dto != null) {
        // Outgoing content carries its own serialization, so no body type is set for it
        if (dto is OutgoingContent) {
          this.body = dto
          this.bodyType = null
        } else {
          this.body = dto
          this.bodyType = typeInfo<UserActionDTO>()
        }
      }
    }
  }
}
