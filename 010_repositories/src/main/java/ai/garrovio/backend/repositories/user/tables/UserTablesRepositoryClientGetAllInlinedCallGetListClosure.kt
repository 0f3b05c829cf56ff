/*
 * Packages one GET as a suspend function of a scope. It joins outerClient's apiUri with path and
 * sends the request through receiverClient's HTTP client.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

/** GETs `<apiUri>/<path>`, attaching the optional body, and returns the raw response. */
class UserTablesRepositoryClientGetAllInlinedCallGetListClosure(
    private val receiverClient: Client,
    private val outerClient: Client,
    private val path: String,
    private val body: Unit?
) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The scope is ignored, and the raw response is returned without any status check.
     */
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiverClient.client.get("${outerClient.apiUri}/$path") {
            // Only a non-null body is set on the GET.
            body?.let { setBody(it) }
        }
}
