/*
 * Copies the request body into a kotlinx-io sink, closes the sink afterwards and returns the
 * number of bytes copied.
 */
package ai.garrovio.backend.common.api

import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.copyTo
import kotlin.reflect.typeOf
import kotlinx.io.Sink
import kotlinx.io.asByteChannel

suspend fun RoutingContext.receiveSink(
    sink: Sink
): Long {

    return sink.use { sink ->
        val channel = call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        // The byte count from copyTo is the value of use and so of the function.
        channel.copyTo(sink.asByteChannel())
    }

}
