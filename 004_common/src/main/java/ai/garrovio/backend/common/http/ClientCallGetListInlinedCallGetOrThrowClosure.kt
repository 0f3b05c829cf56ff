/*
 * Sends a GET through the receiver's Ktor client to the owner's API URI joined with the path,
 * attaching a body when one is given; the URL and the client can come from different Client
 * objects.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.CoroutineScope

class ClientCallGetListInlinedCallGetOrThrowClosure(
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
          // The body type is only known as a generic parameter, so no Kotlin type is recorded.
          null -> {
            body = NullBody
            bodyType = TypeInfo(Any::class, null)
          }
          is OutgoingContent -> {
            // Ready-made content is sent as is, so no type is recorded.
            body = content
            bodyType = null
          }
          else -> {
            body = content
            bodyType = TypeInfo(Any::class, null)
          }
        }
      }
    }
}
