/*
 * Wraps a POST of job-run items as a suspend function that a caller runs and gets the raw response
 * from. The HTTP client is taken from owner, while the base URI is taken from apiClient.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClientCreateItemsInlinedCallPostOrThrowClosure(
    private val owner: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
): suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {

        val httpClient: HttpClient = owner.client
        // A slash is added between the two parts, so apiUri "/v1" with path "runs" gives
        // "/v1/runs".
        val urlString = apiClient.apiUri + "/" + path

        return httpClient.post {
            url(urlString)
            // A null body sends no payload. Any other body is serialized as List<JobRunInfo>.
            body?.let { setBody(it, typeInfo<List<JobRunInfo>>()) }
        }

    }

}
