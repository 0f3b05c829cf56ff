/*
 * Sends an HTTP GET to a path under the apiUri of one Client through the HTTP client held by
 * another Client, and returns the raw response.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class UserFunctionsRepositoryClientGetAllInlinedCallGetListClosure(
    private val client: Client,
    private val user: Client,
    private val path: String,
    private val body: Unit?
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        client.client.get(
            "${user.apiUri}/$path",
        ) {
            // Since the body is typed Unit?, the only value that can be set here is Unit.
            if (body != null) {
                setBody(body)
            }
        }
}
