/*
 * Sends an HTTP POST to a path under the apiUri of one Client through the HTTP client held by
 * another Client, and returns the raw response.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.common.http.Client
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

class UserFunctionsRepositoryClientCreateInlinedCallPostOrThrowClosure(
    private val client: Client,
    private val user: Client,
    private val path: String,
    private val body: UserFunctionWithBody?
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        client.client.post(
            "${user.apiUri}/$path",
        ) {
            // A null body leaves the POST without a body, so the call still goes out.
            if (body != null) {
                setBody(body)
            }
        }
}
