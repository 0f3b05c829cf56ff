/*
 * Suspending function object for one GET call; the HTTP client comes from receiver and the base
 * URI from owner, and the scope argument goes unused.
 */
package ai.garrovio.backend.common.http

import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

/** Sends a GET request to `apiUri/path`, attaching [body] when it is present. */
class ClientClosure7(
	private val receiver: Client,
	private val owner: Client,
	private val path: String,
	private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {

	override suspend fun invoke(scope: CoroutineScope): HttpResponse {
		val client = receiver.client
		val apiUri = owner.apiUri

		val response: HttpResponse = client.get("$apiUri/$path") {
			// A null body skips setBody, so the request goes out with no body set.
			if (this@ClientClosure7.body != null) {
				setBody(this@ClientClosure7.body)
			}
		}
		return response
	}
}
