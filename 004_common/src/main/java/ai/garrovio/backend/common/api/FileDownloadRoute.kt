/*
 * Streams a kotlinx-io source as the response body and closes the source once respond returns.
 */
package ai.garrovio.backend.common.api

import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import kotlinx.io.Source

suspend fun RoutingContext.respondAsyncSource(
    source: Source,
    size: Long? = null
) {

    source.use { source ->
        if (size != null) {
            // Content-Length is sent only when the caller passes a size; otherwise no length
            // header is appended.
            call.response.headers.append(HttpHeaders.ContentLength, size.toString())
        }
        call.respond(ByteReadChannel(source))
    }

}
