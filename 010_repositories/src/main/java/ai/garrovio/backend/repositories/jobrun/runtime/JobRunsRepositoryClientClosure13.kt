/*
 * Sends a POST request to a path under the owner's API URI through the receiver's HTTP client and
 * returns the response. When the body is non-null, it is attached in one of two ways. Ready-made
 * outgoing content is sent unchanged. Any other object is tagged as a list of
 * DestinationNodeResult so the client's serializer can encode it. A null body is never attached.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import ai.garrovio.graph.api.run.DestinationNodeResult
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class JobRunsRepositoryClientClosure13(
    private val receiver: Client,
    private val owner: Client,
    private val path: String,
    private val body: Any?
) :
    suspend (CoroutineScope) -> HttpResponse {

    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The HTTP client comes from receiver while the base URI comes from owner, so these may be
        // two different Client instances.
        val client0 = receiver.client
        val uri = "${owner.apiUri}/$path"
        val httpRequestBuilder = HttpRequestBuilder()
        httpRequestBuilder.method = HttpMethod.Post
        httpRequestBuilder.url(uri)
        if (body != null) {
            if (body == null) {
                httpRequestBuilder.body = NullBody
                val type: KType? = try {
                    typeOf<List<DestinationNodeResult>>()
                } catch (e: Throwable) {
                    null
                }
                httpRequestBuilder.bodyType = TypeInfo(List::class, type)
            } else if (body is OutgoingContent) {
                // OutgoingContent is already encoded, so bodyType is cleared and no serialization
                // is applied.
                httpRequestBuilder.body = body
                httpRequestBuilder.bodyType = null
            } else {
                httpRequestBuilder.body = body
                // If typeOf throws, the KType is null and the TypeInfo keeps only the List class.
                val type: KType? = try {
                    typeOf<List<DestinationNodeResult>>()
                } catch (e: Throwable) {
                    null
                }
                httpRequestBuilder.bodyType = TypeInfo(List::class, type)
            }
        }
        httpRequestBuilder.method = HttpMethod.Post
        val statement = HttpStatement(httpRequestBuilder, client0)
        return statement.execute()
    }
}
