/*
 * Sends a PUT request through callReceiver's HTTP client to outer's apiUri joined with path, as a
 * suspend function value; the client and the base URI can come from two different Client
 * instances.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope

/** Sends a PUT to `apiUri/path`, attaching the body only when one is given. */
class ClientClosure14(
  private val callReceiver: Client, private val outer: Client, private val path: String, private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
  /**
   * The scope argument is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): HttpResponse =
    callReceiver.client.request {
      method = HttpMethod.Put
      url("${outer.apiUri}/$path")
      // A null body sets no request body at all.
      if (this@ClientClosure14.body != null) {
        setBody(this@ClientClosure14.body)
      }
      method = HttpMethod.Put
    }
}
