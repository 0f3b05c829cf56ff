/*
 * Sends one POST request as a suspending function value: it joins the apiUri of client with path,
 * attaches body when one is set, and executes the request through the inner client of receiver. A
 * body that is not OutgoingContent is tagged with a list element type for serialization, and the
 * HttpResponse is returned as execute gives it.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class JobRunsRepositoryClientNewStatesInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val internalClient = receiver.client
        val baseUrl = client.apiUri
        val url = "$baseUrl/$path"
        val request = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(url)
            // The body is only attached when one is given.
            this@JobRunsRepositoryClientNewStatesInlinedCallPostOrThrowClosure.body?.let {
                when (it) {
                    is OutgoingContent -> {
                        // Content that is already encoded has its bodyType cleared, so it is sent
                        // unchanged instead of going through a serializer.
                        this.body = it
                        bodyType = null
                    }
                    else -> {
                        this.body = it
                        // The type tag tells the serializer to encode the value as a List of
                        // JobRunStateInfo, so a list of two states is written with that element
                        // type.
                        bodyType = typeInfo<List<JobRunStateInfo>>()
                    }
                }
            }
            method = HttpMethod.Post
        }
        return HttpStatement(
            builder = request,
            client = internalClient,
        ).execute()
    }
}
