/*
 * Sends an HTTP POST to the API base URI joined with a path, as a suspend function of a coroutine
 * scope that returns the raw response. One Client supplies the HTTP client and the other supplies
 * the base URI. A non-null body is attached either as ready-made outgoing content or with
 * FlowJobRepositoryEvent type info so the client can serialize it.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FlowJobsRepositoryClientCreateInlinedCallPostOrThrowClosure(private val receiver: Client, private val apiClient: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient: HttpClient = receiver.client
        // The parts are joined with a single slash and no normalisation, so base "b" and path
        // "jobs" give "b/jobs".
        val urlString: String = apiClient.apiUri + "/" + path
        val builder: HttpRequestBuilder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url(urlString)
        val o1: Any? = this.body
        // A null body leaves the builder's default body, so the POST is sent with no content.
        if (o1 != null) {
            if (o1 == null) {
                builder.body = NullBody
                var type: KType?
                try {
                    type = typeOf<FlowJobRepositoryEvent>()
                } catch (throwable: Throwable) {
                    type = null
                }
                builder.bodyType = TypeInfo(FlowJobRepositoryEvent::class, type)
            } else if (o1 is OutgoingContent) {
                builder.body = o1
                // Outgoing content is already encoded, so it needs no type info.
                builder.bodyType = null
            } else {
                builder.body = o1
                var type: KType?
                try {
                    // If typeOf throws, the TypeInfo keeps only the class, with a null type.
                    type = typeOf<FlowJobRepositoryEvent>()
                } catch (throwable: Throwable) {
                    type = null
                }
                builder.bodyType = TypeInfo(FlowJobRepositoryEvent::class, type)
            }
        }
        builder.method = HttpMethod.Post
        return HttpStatement(builder, httpClient).execute()
    }
}
