/*
 * Wraps one GET request as a suspendable function taking a coroutine scope. Invoking it sends the
 * request through the receiver's HTTP client to the path under the other client's API base, and
 * attaches the stored body when there is one.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class GraphMemoryRepositoryClientGetByFlowOrNullInlinedCallNullableGetOrThrowClosure(
	private val receiver: Client,
	private val client: Client,
	private val path: String,
	private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
	@OptIn(InternalAPI::class)
	override suspend fun invoke(scope: CoroutineScope): HttpResponse =
		receiver.client
			.get("${client.apiUri}/$path") {
				// The request body is typed as Unit; outgoing content carries no body type
				val requestBody = this@GraphMemoryRepositoryClientGetByFlowOrNullInlinedCallNullableGetOrThrowClosure.body
				// A null body sends no body at all. OutgoingContent is sent as is, so no body type
				// is set for it.
				if (requestBody != null) {
					if (requestBody is OutgoingContent) {
						this.body = requestBody
						bodyType = null
					} else {
						this.body = requestBody
						bodyType = typeInfo<Unit>()
					}
				}
			}
}
