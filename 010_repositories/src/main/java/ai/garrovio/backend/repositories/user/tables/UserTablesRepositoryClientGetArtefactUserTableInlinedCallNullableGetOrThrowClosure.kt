/*
 * Sends a GET request to apiClient's apiUri joined with path, using the HTTP client held by
 * receiver, and returns the raw response.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.typeOf

// Builds and executes a GET request to the API, attaching the optional body.
class UserTablesRepositoryClientGetArtefactUserTableInlinedCallNullableGetOrThrowClosure(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
  
  override suspend operator fun invoke(scope: CoroutineScope): HttpResponse {
    val client = receiver.client
    // One slash is always inserted, so a base ending in a slash or a path starting with one yields
    // a double slash.
    val urlString = "${apiClient.apiUri}/$path"
    val builder = HttpRequestBuilder()
    builder.url(urlString)
    body?.let {
      when (it) {
        is OutgoingContent ->
          {
            builder.body = it
            // Ready-made OutgoingContent is sent as is, without type info.
            builder.bodyType = null
          }
        else -> {
          builder.body = it
          // Any other body is tagged with String type info, whatever its runtime class.
          builder.bodyType = TypeInfo(String::class, typeOf<String>())
        }
      }
    }
    builder.method = HttpMethod.Get
    // Only the base URI comes from apiClient.
    return HttpStatement(builder, client).execute()
  }
}
