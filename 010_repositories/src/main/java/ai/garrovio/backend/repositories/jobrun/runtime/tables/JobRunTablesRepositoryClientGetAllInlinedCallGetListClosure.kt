/*
 * Sends a GET request to the API base URI joined with a path and returns the raw response. It is
 * shaped as a suspending function of a coroutine scope, and the optional body is attached when
 * present.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunTablesRepositoryClientGetAllInlinedCallGetListClosure(
  private val transport: Client,
  private val apiClient: Client,
  private val path: String,
  private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    val client = transport.client
    // Local copy so the request builder's own body property does not shadow it
    val body = this.body

    // Joins the base URI and path with one slash, so "a" and "b" give "a/b".
    val requestUrl = listOf(
      apiClient.apiUri,
      path
    ).joinToString("/")

    val response = client.get {
      url(requestUrl)

      // A null body sends no payload. OutgoingContent is passed as is, and any other value goes to
      // setBody along with type info.
      if (body != null) {
        if (body is OutgoingContent) {
          setBody(body)
        } else {
          setBody(body, typeInfo<Unit>())
        }
      }
    }

    return response
  }
}
