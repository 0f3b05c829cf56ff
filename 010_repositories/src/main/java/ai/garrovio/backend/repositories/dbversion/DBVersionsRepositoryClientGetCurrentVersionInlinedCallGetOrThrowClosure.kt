/*
 * Wraps one GET request as a suspend function of a coroutine scope: invoking it joins apiClient's
 * apiUri and path with a slash, sends the request through receiver's client and returns the raw
 * response.
 */
package ai.garrovio.backend.repositories.dbversion

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a GET request to `apiUri/path`, attaching the body when one is given.
 */
class DBVersionsRepositoryClientGetCurrentVersionInlinedCallGetOrThrowClosure(
    private val receiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiver.client.get(apiClient.apiUri + "/" + path) {
            // A null body leaves the request without one; the outer class name is needed because,
            // inside the builder, body means the request's own property.
            this@DBVersionsRepositoryClientGetCurrentVersionInlinedCallGetOrThrowClosure.body?.let {
                when (it) {
                    is OutgoingContent -> {
                        // Ready-made OutgoingContent is sent as it is, with no type info attached.
                        this.body = it
                        bodyType = null
                    }
                    else -> {
                        this.body = it
                        bodyType = typeInfo<Unit>()
                    }
                }
            }
        }
}
