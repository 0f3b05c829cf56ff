/*
 * Sends a GET through the receiver's Ktor client to the owner's API URI plus the path, attaching
 * any given body.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ClientCallGetOrThrowInlinedCallGetOrThrowClosure(
  private val receiver: Client,
  private val owner: Client,
  private val path: String,
  private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope: CoroutineScope): HttpResponse =
    receiver.client.get("${owner.apiUri}/$path") {
      // Without a body, only the URL is set.
      if (requestBody != null) {
        val content: Any? = requestBody
        when (content) {
          null -> {
            body = NullBody
            bodyType = typeInfo<Unit>()
          }
          is OutgoingContent -> {
            body = content
            // Ready-made content needs no type, so none is recorded.
            bodyType = null
          }
          else -> {
            body = content
            // Other values are recorded as Unit whatever their actual class.
            bodyType = typeInfo<Unit>()
          }
        }
      }
    }
}
