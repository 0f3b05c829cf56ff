/*
 * Builds and runs a GET request as a suspend function that takes a CoroutineScope. The URL is
 * apiClient.apiUri and path joined by a slash, while the HttpClient doing the sending comes from
 * client. A non-null body is attached before the method is set and the statement executed, and the
 * HttpResponse is returned unread.
 */
package ai.garrovio.backend.repositories.gpt.prompts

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

class PromptsRepositoryClientGetAllInlinedCallGetListClosure(
    private val client: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = client.client
        // Example: an apiUri ending in /v1 and the path prompts give .../v1/prompts; a slash
        // already on either side gives a double slash.
        val urlString = apiClient.apiUri + "/" + path
        val builder = HttpRequestBuilder()
        builder.url(urlString)
        if (body != null) {
            val it: Any? = body
            // The request body is typed as Unit unless it is already outgoing content
            when (it) {
                null -> {
                    builder.body = NullBody
                    val type: KType? = try {
                        typeOf<Unit>()
                    } catch (e: Throwable) {
                        null
                    }
                    builder.bodyType = TypeInfo(Unit::class, type)
                }
                is OutgoingContent -> {
                    // OutgoingContent is sent as it is, so bodyType stays null.
                    builder.body = it
                    builder.bodyType = null
                }
                else -> {
                    builder.body = it
                    // If typeOf fails, the error is swallowed and TypeInfo gets a null KType.
                    val type: KType? = try {
                        typeOf<Unit>()
                    } catch (e: Throwable) {
                        null
                    }
                    builder.bodyType = TypeInfo(Unit::class, type)
                }
            }
        }
        builder.method = HttpMethod.Get
        return HttpStatement(builder, httpClient).execute()
    }
}
