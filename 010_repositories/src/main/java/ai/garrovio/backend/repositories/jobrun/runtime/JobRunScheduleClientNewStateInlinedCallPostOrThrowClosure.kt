/*
 * Sends a POST to a path under an API base URI and returns the raw response, wrapped as a suspend
 * function object that takes a CoroutineScope. One Client supplies the Ktor HttpClient that runs
 * the request, and the other supplies the base URI. The body is attached only when it is non-null.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.graph.run.api.JobRunState
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunScheduleClientNewStateInlinedCallPostOrThrowClosure(
  private val requestClient: Client,
  private val apiClient: Client,
  private val path: String,
  private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    val httpClient = requestClient.client
    val builder = HttpRequestBuilder()
    builder.method = HttpMethod.Post
    // The path is joined to apiUri with one slash, so a path that already starts with a slash
    // gives a double slash in the URL.
    builder.url("${apiClient.apiUri}/$path")
    if (body != null) {
      // Outgoing content is sent as is, anything else is serialized as a JobRunState
      builder.setBody(body, typeInfo<JobRunState>())
    }
    builder.method = HttpMethod.Post
    // The scope argument is not used, so the request runs in the caller's coroutine.
    return HttpStatement(builder, httpClient).execute()
  }
}
