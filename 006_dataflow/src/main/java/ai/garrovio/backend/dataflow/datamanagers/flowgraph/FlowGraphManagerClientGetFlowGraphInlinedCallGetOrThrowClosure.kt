/*
 * Sends an HTTP GET to a path under the owner's API base URI through the receiver's Ktor client,
 * packaged as a suspending function value that takes a coroutine scope. It builds the URL,
 * attaches any non-null body, sets the method and returns the response from executing the
 * HttpStatement.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class FlowGraphManagerClientGetFlowGraphInlinedCallGetOrThrowClosure(private val receiver: Client, private val owner: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {
	// Builds a GET request for the API path, attaches the optional body and executes it
	@OptIn(InternalAPI::class)
	override suspend fun invoke(scope: CoroutineScope): HttpResponse {
		val client: HttpClient = this.receiver.client
		// The base and path are joined with one slash, so apiUri "base" and path "flows/7" give
		// "base/flows/7".
		val urlString: String = this.owner.apiUri + "/" + this.path
		val requestBuilder: HttpRequestBuilder = HttpRequestBuilder()
		requestBuilder.url(urlString)
		// A null body leaves the builder's body untouched.
		if (body != null) {
			val value: Any? = body
			if (value == null) {
				requestBuilder.body = NullBody
				requestBuilder.bodyType = typeInfo<Unit>()
			} else {
				// OutgoingContent is already serialized, so bodyType stays null and it is sent as
				// is.
				if (value is OutgoingContent) {
					requestBuilder.body = body
					requestBuilder.bodyType = null
				} else {
					requestBuilder.body = body
					requestBuilder.bodyType = typeInfo<Unit>()
				}
			}
		}
		requestBuilder.method = HttpMethod.Get
		return HttpStatement(requestBuilder, client).execute()
	}
}
