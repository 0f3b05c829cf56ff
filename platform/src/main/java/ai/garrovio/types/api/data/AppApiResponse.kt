package ai.garrovio.types.api.data

import ai.garrovio.types.api.exceptions.AppErrorDetails
import kotlinx.serialization.Serializable

/** The answer to a request: its [data], or the [error] it failed with. */
@Serializable
data class AppApiResponse<out T>(
    val requestId: String,
    val data: T? = null,
    val error: AppErrorDetails? = null,
) {
    companion object {
        fun <T> success(requestId: String, data: T): AppApiResponse<T> = AppApiResponse(requestId, data = data)

        fun error(requestId: String, error: AppErrorDetails): AppApiResponse<Nothing> =
            AppApiResponse(requestId, error = error)
    }
}
