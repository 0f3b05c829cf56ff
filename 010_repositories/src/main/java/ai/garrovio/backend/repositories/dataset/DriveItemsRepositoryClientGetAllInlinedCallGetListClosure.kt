/*
 * Sends a GET request to the client's API base URL joined with a relative path, wrapped as a
 * suspend function that takes a coroutine scope. The HTTP client comes from receiver, while the
 * base URL comes from client, so the two may differ. An optional body is attached before the
 * statement is built and executed.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class DriveItemsRepositoryClientGetAllInlinedCallGetListClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend operator fun invoke(scope: CoroutineScope): HttpResponse {
    val httpClient: HttpClient = receiver.client
    // A slash is always inserted, so a path that starts with "/" yields a double slash in the URL.
    val urlString: String = "${client.apiUri}/$path"
    val statement: HttpStatement = run {
      val builder: HttpRequestBuilder = HttpRequestBuilder()
      builder.url(urlString)
      // A null body leaves the request with no content. Otherwise the non-null body is set before
      // the method is fixed to GET.
      if (body != null) {
        builder.apply {
          this.body = this@DriveItemsRepositoryClientGetAllInlinedCallGetListClosure.body!!
          // Outgoing content carries its own type; everything else is typed as Unit
          this.bodyType = if (body is OutgoingContent) null else typeInfo<Unit>()
        }
      }
      builder.method = HttpMethod.Get
      HttpStatement(
        builder = builder,
        client = httpClient
      )
    }
    return statement.execute()
  }
}
