package ai.garrovio.types.api.exceptions

/** A failure as the HTTP API reports it: a message and a code. */
class AppApiException(
    message: String,
    errorCode: Int,
) : CommonAppException(message, errorCode) {
    companion object {
        fun createFromAppException(e: CommonAppException): AppApiException =
            e as? AppApiException ?: AppApiException(e.message, e.errorCode)
    }
}
