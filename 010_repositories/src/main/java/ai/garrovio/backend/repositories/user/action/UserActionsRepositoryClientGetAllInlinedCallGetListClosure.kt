/*
 * Sends a GET request through the caller client's HTTP client to a path under the repository
 * client's API URI, as a suspendable function of a coroutine scope that returns the raw response.
 * The scope argument is not used.
 */
package ai.garrovio.backend.repositories.user.action

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class UserActionsRepositoryClientGetAllInlinedCallGetListClosure(
    private val callerClient: Client,
    private val repositoryClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        return callerClient.client.request("${repositoryClient.apiUri}/${path}") {
            // A null body leaves the request without a body.
            if (body != null) {
                if (body is OutgoingContent) {
                    setBody(body)
                } else {
                    // Non-content bodies are sent with Unit type info
                    setBody(body, typeInfo<Unit>())
                }
            }
            // Set after the body, so the request is always GET, even when a body is given.
            method = HttpMethod.Get
        }
    }
}
