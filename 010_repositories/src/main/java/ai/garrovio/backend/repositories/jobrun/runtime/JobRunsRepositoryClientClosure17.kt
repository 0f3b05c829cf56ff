/*
 * Builds and runs one POST request as a suspend function object. The HTTP client comes from
 * receiver, but the URL prefix comes from repositoryClient, so the two may differ. An optional
 * body is sent either as prepared content or tagged with JobRunState type info.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.graph.run.api.JobRunState
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClientClosure17(
  private val receiver: Client,
  private val repositoryClient: Client,
  private val path: String,
  private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  @OptIn(InternalAPI::class)
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    val httpClient: HttpClient = receiver.client
    val builder = HttpRequestBuilder()
    // Paths are joined without trimming slashes: apiUri "A" with path "runs" gives "A/runs", and
    // path "/runs" gives "A//runs".
    val urlString: String = repositoryClient.apiUri + "/" + path
    builder.method = HttpMethod.Post
    builder.url(urlString)
    // With a null body, no body is set on the request.
    if (body != null) {
      if (body is OutgoingContent) {
        // Prepared content is sent as is, without a body type.
        builder.body = body
        builder.bodyType = null
      } else {
        builder.body = body
        builder.bodyType = typeInfo<JobRunState>()
      }
    }
    builder.method = HttpMethod.Post
    return HttpStatement(builder, httpClient).execute()
  }
}
