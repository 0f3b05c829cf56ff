/*
 * Sends a POST to a path appended to the outer client's API base URI, executed by the receiver's
 * HttpClient.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope

class ClientClosure9(private val receiver: Client, private val outer: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val client = receiver.client
        // A slash is always inserted, so apiUri "base" and path "users" give "base/users".
        val urlString = "${outer.apiUri}/$path"
        val method = HttpMethod.Post
        val httpResponse = client.request{
            this.method=method
            url(urlString)
            // A null body skips setBody, so the request carries no payload.
            this@ClientClosure9.body?.let { setBody(it) }
            this.method=method
        }
        return httpResponse
    }
}
