/*
 * Sends a GET request to a path under the API client's base URI through the request client's HTTP
 * client, optionally with a body, and returns the raw response. Callers run it by invoking it as a
 * suspending function of a coroutine scope.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

class TeamsRepositoryClientIsTeamNameAvailableInlinedCallGetOrThrowClosure(
    private val requestClient: Client,
    private val apiClient: Client,
    private val path: String,
    private val requestBody: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = requestClient.client
        // The path is joined after one slash, so "teams/x" becomes "<apiUri>/teams/x".
        val urlString = "${apiClient.apiUri}/$path"
        return httpClient.get(urlString) {
            // With a null body nothing is set, and the GET goes out without one.
            if (requestBody != null) {
                // Outgoing content carries its own type; anything else is typed as Unit
                when (requestBody) {
                    is OutgoingContent -> {
                        body = requestBody
                        bodyType = null
                    }
                    else -> {
                        body = requestBody
                        bodyType = typeInfo<Unit>()
                    }
                }
            }
        }
    }
}
