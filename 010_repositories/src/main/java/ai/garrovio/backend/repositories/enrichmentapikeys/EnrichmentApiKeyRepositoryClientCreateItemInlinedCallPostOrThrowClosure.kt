/*
 * Sends one POST request as a suspending function value that takes a CoroutineScope and returns
 * the raw HttpResponse. Invoking it builds a Ktor HttpRequestBuilder from the captured clients,
 * path and optional body, then executes it through an HttpStatement.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.http.Client
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class EnrichmentApiKeyRepositoryClientCreateItemInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  /**
   * The opt-in is needed because this code assigns the builder's body and bodyType directly.
   */
  @OptIn(InternalAPI::class)
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    // The URL is built from the owner's API URI; the request is sent with the receiver's HttpClient.
    val url: String = "${this.owner.apiUri}/${this.path}"
    val requestBuilder: HttpRequestBuilder = HttpRequestBuilder()
    // The path is joined with a single slash, so an apiUri of "base" and a path of "keys" give
    // "base/keys".
    requestBuilder.url(url)
    requestBuilder.method = HttpMethod.Post
    if (this.body != null) {
      when (this.body) {
        null-> {
          requestBuilder.body = NullBody
          requestBuilder.bodyType = when (this.body) {
            is OutgoingContent-> null
            else-> typeInfo<EnrichmentApiKey>()
          }
        }
        is OutgoingContent-> {
          requestBuilder.body = this.body
          // A null bodyType makes the client send OutgoingContent unchanged instead of serializing
          // it.
          requestBuilder.bodyType = when (this.body) {
            is OutgoingContent-> null
            else-> typeInfo<EnrichmentApiKey>()
          }
        }
        else-> {
          requestBuilder.body = this.body
          // Any other object is tagged as EnrichmentApiKey, and that type info steers
          // serialization.
          requestBuilder.bodyType = when (this.body) {
            is OutgoingContent-> null
            else-> typeInfo<EnrichmentApiKey>()
          }
        }
      }
    }
    requestBuilder.method = HttpMethod.Post
    // The status code is not checked here.
    return HttpStatement(requestBuilder, this.receiver.client).execute()
  }

}
