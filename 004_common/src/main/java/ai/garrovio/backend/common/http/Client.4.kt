package ai.garrovio.backend.common.http

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

open class Client {
    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    // GET without a request body; an empty response yields null.
    protected suspend inline fun <reified T> callNullableGetOrThrow(
        path: String
    ): T? = callNullableGetOrThrow<Any?, T>(path, null)

    // GET returning a list; an empty response yields an empty list.
    protected suspend inline fun <B : Any?, reified T> callGetList(
        path: String,
        body: B,
    ): List<T> = try {
        callGetOrThrow<B, List<T>>(path, body)
    } catch (e: EmptyResponseException) {
        emptyList()
    }
}
