package ai.garrovio.types.api.exceptions

import kotlinx.serialization.Serializable

/** What a failure tells the front end: its message, code and kind (the class name of its cause). */
@Serializable
data class AppErrorDetails(
    val message: String,
    val code: Int,
    val type: String,
) {
    companion object {
        fun create(exception: CommonAppException, cause: Throwable = exception): AppErrorDetails =
            AppErrorDetails(exception.message, exception.errorCode, cause::class.simpleName.orEmpty())
    }
}
