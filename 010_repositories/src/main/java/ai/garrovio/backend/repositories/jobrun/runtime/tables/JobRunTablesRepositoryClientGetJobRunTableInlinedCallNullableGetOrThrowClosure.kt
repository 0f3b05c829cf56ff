/*
 * Sends a GET request to apiClient's apiUri plus path through receiver's HTTP client, wrapped as a
 * suspending function object; the CoroutineScope argument is not used.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

internal class JobRunTablesRepositoryClientGetJobRunTableInlinedCallNullableGetOrThrowClosure(
private val receiver: Client,
private val apiClient: Client,
private val path: String,
private val body: kotlin.Any?
) : suspend (CoroutineScope) -> HttpResponse {
@OptIn(InternalAPI::class)
override suspend operator fun invoke(scope: CoroutineScope): HttpResponse {
// Copied to a local because inside the request builder block, body names the builder's own
// property.
val requestBody = body
// The URL joins apiUri and path with one slash, so apiUri "a" and path "b" give "a/b".
return receiver.client.get("${
apiClient.apiUri
}/${
path
}") {
// The body is only attached when present; outgoing content carries no body type.
if (requestBody != null) {
when (requestBody) {
is OutgoingContent -> {
this.body = requestBody
bodyType = null
}
else -> {
this.body = requestBody
bodyType = typeInfo<Unit>()
}
}
}
}
}
}
