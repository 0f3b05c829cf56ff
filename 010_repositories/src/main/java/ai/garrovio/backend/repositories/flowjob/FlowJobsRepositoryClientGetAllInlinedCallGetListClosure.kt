/*
 * Builds and runs one GET request as a suspending function of a coroutine scope. The URL comes
 * from the api URI of `client`, while the request is executed through the HTTP client of
 * `receiver`, so the two may differ. A non-null body is attached to the builder before the method
 * is set.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class FlowJobsRepositoryClientGetAllInlinedCallGetListClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val builder = HttpRequestBuilder()
        // A slash always joins the two parts, so apiUri "api" and path "jobs" give "api/jobs".
        builder.url(client.apiUri + "/" + path)
        if (body != null) {
            // The body is sent with the type info of Unit unless it is already outgoing content
            when (body) {
                null -> {
                    builder.body = NullBody
                    builder.bodyType = typeInfo<Unit>()
                }
                is OutgoingContent -> {
                    builder.body = body
                    builder.bodyType = null
                }
                else -> {
                    builder.body = body
                    builder.bodyType = typeInfo<Unit>()
                }
            }
        }
        builder.method = HttpMethod.Get
        // The statement pairs the built request with the receiver's HTTP client and suspends until
        // execute returns the response.
        return HttpStatement(builder, receiver.client).execute()
    }
}
