/*
 * Sends a GET request through the receiver's Ktor client and returns the raw HttpResponse. The URL
 * is built from apiClient's apiUri and the path. The CoroutineScope passed to invoke is not used.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

internal class JobRunsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure(private val receiver: Client, private val apiClient: Client, private val path: String, private val body: Any?): suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // Copied to a local because an unqualified body inside the builder block would resolve to
        // the request builder's own body property.
        val content = body
        return receiver.client.request {
            // For example, apiUri "h" and path "runs/7" give "h/runs/7".
            url("${apiClient.apiUri}/${path}")
            
            // A body is only attached when one was given; it is typed as Unit for serialization
            if (content != null) {
                this.body = content
                bodyType = if (content is OutgoingContent) null else typeInfo<Unit>()
            }
            
            method = HttpMethod.Get
        }
    }
}
