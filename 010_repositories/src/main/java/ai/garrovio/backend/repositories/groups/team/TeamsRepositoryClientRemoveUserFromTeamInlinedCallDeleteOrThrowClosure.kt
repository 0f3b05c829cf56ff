/*
 * Sends an HTTP DELETE request as a suspending function that takes a coroutine scope and returns
 * the raw response. The receiver supplies the HTTP client and the owner supplies the base URI. The
 * request is sent with a body only when one is given.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class TeamsRepositoryClientRemoveUserFromTeamInlinedCallDeleteOrThrowClosure(
  val receiver: Client,
  val owner: Client,
  val path: String,
  val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
  override suspend fun invoke(scope: CoroutineScope): HttpResponse {
    val httpClient = receiver.client
    // The path is joined with a single slash and nothing is trimmed. For example, apiUri ".../v1"
    // with path "teams/5" gives ".../v1/teams/5", and a path starting with "/" gives a double
    // slash.
    val urlString = "${owner.apiUri}/$path"
    val builder = HttpRequestBuilder()
    builder.method = HttpMethod.Delete
    builder.url(urlString)
    if (body != null) {
      val o1: Any? = body
      if (o1 == null) {
        builder.body = NullBody
        builder.bodyType = typeInfo<Unit>()
      } else {
        // OutgoingContent is sent as it is, with no bodyType. Any other object is stored with Unit
        // as its recorded type.
        if (o1 is OutgoingContent) {
          builder.body = body
          builder.bodyType = null
        } else {
          builder.body = body
          builder.bodyType = typeInfo<Unit>()
        }
      }
    }
    builder.method = HttpMethod.Delete
    return HttpStatement(builder, httpClient).execute()
  }
}
