/*
 * Sends a POST to the client's apiUri joined with path and returns the raw HttpResponse without
 * checking its status. The URL comes from client, but the request runs on receiver's underlying
 * client. A null body sends no content; otherwise the body goes out as is.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.connectors.ConnectorMeta
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

// POST of an optional List<ConnectorMeta> body to "<apiUri>/<path>"
class ConnectorsRepositoryClientBulkCreateInlinedCallPostOrThrowClosure(
  private val receiver: Client,
  private val client: Client,
  private val path: String,
  private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
  /**
   * The opt-in is needed to assign body and bodyType directly.
   */
  @OptIn(InternalAPI::class)
  override suspend fun invoke(p1: CoroutineScope): HttpResponse {
    val builder = HttpRequestBuilder()
    builder.method = HttpMethod.Post
    builder.url("${client.apiUri}/$path")
    if (body != null) {
      if (body is OutgoingContent) {
        builder.body = body
        // Content that is already encoded needs no type info.
        builder.bodyType = null
      } else {
        builder.body = body
        // Since body is typed Any?, this type info is all that tells serialization to encode it as
        // List<ConnectorMeta>.
        builder.bodyType = typeInfo<List<ConnectorMeta>>()
      }
    }
    builder.method = HttpMethod.Post
    return HttpStatement(builder, receiver.client).execute()
  }
}
