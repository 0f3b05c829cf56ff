/*
 * Performs a GET request as a suspending function value: the HTTP client comes from receiver,
 * while the URL joins client's apiUri and path with a slash.
 */
package ai.garrovio.backend.repositories.reports

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ReportsRepositoryClientGetAllInlinedCallGetListClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse
{
    override suspend fun invoke(p1: CoroutineScope): HttpResponse {
        val httpClient: HttpClient = receiver.client
        // For example, an apiUri of "base" and a path of "reports" give "base/reports".
        val urlString = "${client.apiUri}/$path"
        val requestBody = body
        return httpClient.get(urlString) {
            // When body is null, the GET is sent with no body set.
            if (requestBody != null) {
                // The body is sent with Unit as its declared type.
                setBody(requestBody, typeInfo<Unit>())
            }
        }
    }
}
