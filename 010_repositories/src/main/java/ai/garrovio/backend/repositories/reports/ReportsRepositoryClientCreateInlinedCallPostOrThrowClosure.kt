/*
 * Posts a request as a suspendable function object: calling it builds the URL from one client's
 * base URI and the path, then sends the body through the other client.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.common.http.Client
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class ReportsRepositoryClientCreateInlinedCallPostOrThrowClosure(
    private val client: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: FlowId?
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // One slash joins the two, so base api and path reports give api/reports.
        val url = apiClient.apiUri + "/" + path
        return client.client.post(url) {
            // A missing body leaves the request without one.
            if (body != null) {
                setBody(body)
            }
        }
    }
}
