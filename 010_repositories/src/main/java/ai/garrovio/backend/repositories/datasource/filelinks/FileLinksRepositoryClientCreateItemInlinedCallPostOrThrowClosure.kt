/*
 * Sends one HTTP POST whose payload is typed as LocalFileLinkInfo and returns the raw
 * HttpResponse. invoke builds the URL from client.apiUri and path, fills an HttpRequestBuilder,
 * then wraps it in an HttpStatement bound to receiver.client and executes it, so the URL source
 * and the executing client are separate fields.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.http.Client
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

@OptIn(InternalAPI::class)
class FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Joined with a single slash: an apiUri ending in /v1 with path items gives .../v1/items,
        // and a trailing slash on apiUri yields two slashes.
        val urlString: String = "${client.apiUri}/$path"
        return HttpStatement(
            builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(urlString = urlString)

                // A null body leaves the builder's own default body and bodyType untouched.
                if (this@FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure.body != null) {
                    when (val body = this@FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure.body) {
                        null -> {
                            this.body = NullBody
                            this.bodyType = typeInfo<LocalFileLinkInfo>()
                        }

                        is OutgoingContent -> {
                            // Prebuilt content goes out as is, so no type info is needed for
                            // serialization.
                            this.body = body
                            this.bodyType = null
                        }

                        else -> {
                            this.body = body
                            // Other objects get LocalFileLinkInfo type info so content negotiation
                            // can pick a serializer.
                            this.bodyType = typeInfo<LocalFileLinkInfo>()
                        }
                    }
                }
                method = HttpMethod.Post
            },
            client = receiver.client
        ).execute()
    }
}
