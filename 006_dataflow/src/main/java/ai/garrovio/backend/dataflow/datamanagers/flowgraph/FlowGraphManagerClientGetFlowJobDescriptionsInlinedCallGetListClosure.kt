/*
 * Builds and runs a GET request through the Ktor HttpClient held by requestClient, while the
 * target URL comes from apiClient's apiUri. The class is a suspending function of a
 * CoroutineScope, and that scope is never read. Each call creates a fresh HttpRequestBuilder, sets
 * the URL, the optional body and the method, then executes an HttpStatement and returns the raw
 * HttpResponse.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

// Sends a GET request to "<apiUri>/<path>", attaching the body only when one is given.
@OptIn(InternalAPI::class)
class FlowGraphManagerClientGetFlowJobDescriptionsInlinedCallGetListClosure(private val requestClient: Client, private val apiClient: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {
  override suspend operator fun invoke(scope: CoroutineScope): HttpResponse {
    val httpClient : HttpClient = requestClient.client
    val urlString  : String = (apiClient.apiUri + "/") + path
    val builder  : HttpRequestBuilder = HttpRequestBuilder()
    builder.url(urlString)
    // When body is null, the builder keeps its default empty body.
    if (body != null) {
      val requestBody  : Any? = body
      if (requestBody == null) {
        builder.body = NullBody
        val nullBodyType  : KType? = try {
            typeOf<Unit>()
          } catch (e: Throwable) {
            null
          }
        builder.bodyType = TypeInfo(Unit::class, nullBodyType)
      } else if (requestBody is OutgoingContent) {
        builder.body = requestBody
        // Already-encoded OutgoingContent is sent as it is, so no type info is attached.
        builder.bodyType = null
      } else {
        builder.body = requestBody
        // If typeOf fails, the KType becomes null instead of the exception propagating.
        val bodyKType  : KType? = try {
            typeOf<Unit>()
          } catch (e: Throwable) {
            null
          }
        builder.bodyType = TypeInfo(Unit::class, bodyKType)
      }
    }
    builder.method = HttpMethod.Companion.Get
    val requestBuilder  : HttpRequestBuilder = builder
    return HttpStatement(requestBuilder, httpClient).execute()
  }
}
