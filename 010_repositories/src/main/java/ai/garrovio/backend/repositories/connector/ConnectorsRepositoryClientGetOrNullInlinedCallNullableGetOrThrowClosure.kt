/*
 * Wraps a GET request as a suspending function: it joins the owner's API base and the path with a
 * slash, then sends through the receiver's HTTP client with an optional body.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

@OptIn(InternalAPI::class)
class ConnectorsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure(
  private val receiver: Client,
  private val owner: Client,
  private val path: String,
  private val requestBody: Any?
) : suspend (CoroutineScope) -> HttpResponse {

  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    // For example, apiUri "api" and path "connectors" give the URL "api/connectors".
    return receiver.client.get(owner.apiUri + "/" + path) {
      // A null requestBody sends the request with no body set.
      if (requestBody != null) {
        // Outgoing content carries its own type; anything else is sent typed as Unit
        if (requestBody is OutgoingContent) {
          this.body = requestBody
          bodyType = null
        } else {
          this.body = requestBody
          bodyType = typeInfo<Unit>()
        }
      }
    }
  }
}
