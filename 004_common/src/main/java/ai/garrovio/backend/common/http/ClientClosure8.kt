/*
 * Suspending function object for one POST call; the client is read from receiver while apiUri is
 * read from owner, and scope is never used.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

/** Sends a POST request to `apiUri/path`, attaching [body] when it is present. */
class ClientClosure8(
	private val receiver: Client,
	private val owner: Client,
	private val path: String,
	private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {

	override suspend fun invoke(scope: CoroutineScope): HttpResponse {
		val client = receiver.client
		val apiUri = owner.apiUri

		// The URL is apiUri, a slash, then path: apiUri "A" with path "p" gives "A/p".
		val response: HttpResponse = client.post("$apiUri/$path") {
			if (this@ClientClosure8.body != null) {
				setBody(this@ClientClosure8.body)
			}
		}
		return response
	}
}
