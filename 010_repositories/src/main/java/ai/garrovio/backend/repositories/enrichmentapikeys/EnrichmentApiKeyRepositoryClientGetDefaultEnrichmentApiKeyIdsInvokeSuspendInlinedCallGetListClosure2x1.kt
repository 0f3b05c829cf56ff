/*
 * Sends a GET request to the base URI of `apiClient` joined with `path`, using the HTTP client
 * that `requestClient` holds, and returns the raw response. A body is attached only when it is
 * non-null. An `OutgoingContent` body goes in unchanged, and any other object is stored as is.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.typeOf

/**
 * Writing `builder.body` directly needs an opt-in to Ktor's `InternalAPI`.
 */
@OptIn(InternalAPI::class)
class EnrichmentApiKeyRepositoryClientGetDefaultEnrichmentApiKeyIdsInvokeSuspendInlinedCallGetListClosure2x1(
  val requestClient : Client,
  val apiClient : Client,
  val path : String,
  val body : Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope : CoroutineScope): HttpResponse {
    val httpClient = requestClient.client
    // For example, apiUri "X" and path "keys" give "X/keys". A path that starts with a slash
    // yields a double slash.
    val urlString : String = "${apiClient.apiUri}/$path"
    val builder = HttpRequestBuilder()
    builder.url(urlString)
    if (body != null) {
      val requestBody : Any? = body
      // Same body handling as Ktor's setBody, with the body type recorded as Unit
      when (requestBody) {
        null -> {
          builder.body = NullBody
          // If `typeOf` throws, the `TypeInfo` keeps only the class and a null Kotlin type.
          builder.bodyType = TypeInfo(Unit::class, try { typeOf<Unit>() } catch (e : Throwable) { null })
        }
        is OutgoingContent -> {
          builder.body = requestBody
          // `OutgoingContent` writes itself, so it needs no type for serialization.
          builder.bodyType = null
        }
        else -> {
          builder.body = requestBody
          builder.bodyType = TypeInfo(Unit::class, try { typeOf<Unit>() } catch (e : Throwable) { null })
        }
      }
    }
    builder.method = HttpMethod.Get
    // This suspends until the response arrives and hands it back unchanged. Status codes are not
    // checked here.
    return HttpStatement(builder, httpClient).execute()
  }
}
