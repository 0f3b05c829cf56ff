package ai.garrovio.backend.common.http

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

open class Client {

    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    protected suspend inline fun <reified T, reified B> callPutOrThrow(
        path: String,
        body: B,
    ): T =
        callPut<T, B>(path, body).getOrThrow()

    protected suspend inline fun <reified T> callPutOrThrow(
        path: String,
    ): T =
        callPutOrThrow<T, Unit?>(path, null)

    // An empty response body counts as success here.
    protected suspend inline fun <reified B> callPutWithoutResponse(
        path: String,
        body: B,
    ): Result<Unit> = try {
        callPut<Unit, B>(path, body).let { result ->
            if (result.exceptionOrNull() is EmptyResponseException) Result.success(Unit) else result
        }
    } catch (_: EmptyResponseException) {
        Result.success(Unit)
    }

}
