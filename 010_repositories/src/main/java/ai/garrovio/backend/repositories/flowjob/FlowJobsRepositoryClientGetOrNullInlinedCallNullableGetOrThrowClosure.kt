/*
 * Sends a GET request as a suspendable function object that returns the Ktor response. The HTTP
 * client comes from receiver, and the base URI comes from client. An optional body is attached
 * before the method is set.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class FlowJobsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = receiver.client
        // Plain concatenation with no trimming, so apiUri "base" and path "jobs" give "base/jobs",
        // while path "/jobs" gives "base//jobs".
        val urlString = client.apiUri + "/" + path
        return httpClient.request {
            url(urlString)
            val requestBody = this@FlowJobsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure.body
            // A null body leaves the request without one.
            if (requestBody != null) {
                // OutgoingContent is sent as built, with its type info cleared. Any other object
                // gets Unit type info.
                if (requestBody is OutgoingContent) {
                    this.body = requestBody
                    bodyType = null
                } else {
                    this.body = requestBody
                    bodyType = typeInfo<Unit>()
                }
            }
            method = HttpMethod.Get
        }
    }
}
