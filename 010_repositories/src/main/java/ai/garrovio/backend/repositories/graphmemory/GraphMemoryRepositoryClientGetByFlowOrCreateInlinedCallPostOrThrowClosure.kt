/*
 * Sends a POST to a path under a base URI, as a suspend function that takes a coroutine scope but
 * never reads it. The request runs on the HTTP client held by receiver, while the URL comes from
 * apiClient, so the two Client values may differ. A non-null body is attached either as ready-made
 * outgoing content or together with type information, so that Ktor can serialize it. With a null
 * body, no body is set.
 */
package ai.garrovio.backend.repositories.graphmemory

import ai.garrovio.backend.common.http.Client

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

class GraphMemoryRepositoryClientGetByFlowOrCreateInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val client = receiver.client
        val urlString = apiClient.apiUri + "/" + path
        val requestBody = body
        val builder = HttpRequestBuilder()
        builder.apply {
            method = HttpMethod.Post
            url(urlString)
            if (requestBody !== null) {
                // Body is typed as DictionariesRepositoryEvent unless it is already outgoing content
                when (requestBody) {
                    null -> {
                        this.body = NullBody
                        val type: KType? = try {
                            typeOf<DictionariesRepositoryEvent>()
                        } catch (e: Throwable) {
                            null
                        }
                        bodyType = TypeInfo(DictionariesRepositoryEvent::class, type)
                    }
                    is OutgoingContent -> {
                        this.body = requestBody
                        // Outgoing content is already in wire form, so no type info is set.
                        bodyType = null
                    }
                    else -> {
                        this.body = requestBody
                        // If typeOf throws, the KType falls back to null and TypeInfo keeps only
                        // the class.
                        val type: KType? = try {
                            typeOf<DictionariesRepositoryEvent>()
                        } catch (e: Throwable) {
                            null
                        }
                        bodyType = TypeInfo(DictionariesRepositoryEvent::class, type)
                    }
                }
            }
            method = HttpMethod.Post
        }
        return HttpStatement(builder, client).execute()
    }
}
