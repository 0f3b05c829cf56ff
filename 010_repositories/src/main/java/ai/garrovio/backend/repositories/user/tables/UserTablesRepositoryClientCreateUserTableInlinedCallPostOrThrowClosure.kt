/*
 * Packages one POST as a suspend function of a scope. The URL base comes from outerClient, and the
 * request is sent through receiverClient's HTTP client.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

/** POSTs the optional table info to `<apiUri>/<path>` and returns the raw response. */
class UserTablesRepositoryClientCreateUserTableInlinedCallPostOrThrowClosure(
    private val receiverClient: Client,
    private val outerClient: Client,
    private val path: String,
    private val body: UserTableInfo?
) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The scope argument is ignored, and the response is returned unchecked.
     */
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiverClient.client.post("${outerClient.apiUri}/$path") {
            // A null body skips setBody, so the POST carries no body.
            body?.let { setBody(it) }
        }
}
