/*
 * Wraps one HTTP GET as a suspending function value that takes a coroutine scope and returns the
 * raw Ktor response. The Ktor client comes from receiver while the base address comes from
 * apiClient, so these may be two different Client objects.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClientGetFlowJobRunsInlinedCallGetListClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val client = receiver.client
        // Joins base and path with one slash, so apiUri "base" and path "runs" give "base/runs".
        val urlString = apiClient.apiUri + "/" + path
        return client.get(urlString) {
            // A null body leaves the request without one.
            this@JobRunsRepositoryClientGetFlowJobRunsInlinedCallGetListClosure.body?.let {
                // Outgoing content carries its own type; any other body is sent with a Unit body type
                if (it is OutgoingContent) {
                    this.body = it
                    bodyType = null
                } else {
                    this.body = it
                    bodyType = typeInfo<Unit>()
                }
            }
        }
    }
}
