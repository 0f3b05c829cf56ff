/*
 * Wraps one request as a suspending function object, taking the URL base from apiClient's apiUri
 * and running the request on receiver's client.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

// Sends a GET request to "<apiUri>/<path>", attaching the body only when one is given.
class DriveItemsRepositoryClientGetRecentInlinedCallGetListClosure(
  private val receiver: Client,
  private val apiClient: Client,
  private val path: String,
  private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    val builder = HttpRequestBuilder()
    // Plain concatenation with one slash between, so apiUri "h/api" and path "items" give
    // "h/api/items".
    builder.url(apiClient.apiUri + "/" + path)
    if (body != null) {
      builder.setBody(body, typeInfo<Unit>())
    }
    builder.method = HttpMethod.Get
    // execute() sends the built request and suspends until the response arrives.
    return HttpStatement(builder, receiver.client).execute()
  }
}
