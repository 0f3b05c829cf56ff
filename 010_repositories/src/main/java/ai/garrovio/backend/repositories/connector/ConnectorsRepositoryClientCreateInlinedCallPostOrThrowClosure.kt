/*
 * Sends an HTTP POST from a suspendable closure. The HttpClient comes from receiver, the URL is
 * apiClient's apiUri plus path, and requestBody, when present, becomes the typed request body.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.connectors.ConnectorMeta
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

public class ConnectorsRepositoryClientCreateInlinedCallPostOrThrowClosure(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  public override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    // The HTTP client comes from receiver but the base URI comes from apiClient, so the two Client
    // objects can differ.
    val resolvedClient: HttpClient = receiver.client
    // Joins with exactly one slash and no trimming: an apiUri ending in /v1 with path connectors
    // gives .../v1/connectors.
    val resolvedUrlString: String = apiClient.apiUri + "/" + path
    return resolvedClient.post(urlString = resolvedUrlString) {
      // A null requestBody leaves the request without any body set.
      if (requestBody != null) {
        if (requestBody == null) {
            this.body = NullBody
            this.bodyType = TypeInfo(
              type = ConnectorMeta::class,
              kotlinType = try { typeOf<ConnectorMeta>() } catch (e: Throwable) { null },
            )
        } else if (requestBody is OutgoingContent) {
            // Ready-made OutgoingContent is sent as is, and a null bodyType skips serialization.
            this.body = requestBody
            this.bodyType = null
        } else {
            // Any other object is declared as ConnectorMeta for serialization; if typeOf fails,
            // kotlinType stays null.
            this.body = requestBody
            this.bodyType = TypeInfo(
              type = ConnectorMeta::class,
              kotlinType = try { typeOf<ConnectorMeta>() } catch (e: Throwable) { null },
            )
        }

      }
    }
  }
}
