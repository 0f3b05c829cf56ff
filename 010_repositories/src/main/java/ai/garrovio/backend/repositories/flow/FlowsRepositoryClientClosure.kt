/*
 * Sends a DELETE to the stored path under client's apiUri through receiver's HTTP client and
 * returns the raw response. It runs as a suspend function of a coroutine scope, and an optional
 * body is attached when present.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class FlowsRepositoryClientClosure(private val receiver: Client, private val client: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        return receiver.client.delete("${client.apiUri}/$path") {
            // inside the builder, a bare "body" would mean the request's own body
            this@FlowsRepositoryClientClosure.body?.let {
                // A null body sends none; OutgoingContent is passed through unchanged, and any
                // other value is set with Any as its type info.
                when (it) {
                    is OutgoingContent -> setBody(it)
                    else -> setBody(it, typeInfo<Any>())
                }
            }
        }
    }

}
