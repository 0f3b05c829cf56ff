package ai.garrovio.types.api.exceptions

/** A failure the application reports to its user, with the [errorCode] the front end tells failures by. */
open class CommonAppException(
    override val message: String,
    val errorCode: Int = UNKNOWN_ERROR_CODE,
    cause: Throwable? = null,
) : Exception(message, cause) {
    companion object {
        const val UNKNOWN_ERROR_CODE = 1000000

        /** The failure as an application failure: itself when it is one. */
        fun createFromException(e: Throwable): CommonAppException =
            e as? CommonAppException
                ?: CommonAppException(e.message ?: e::class.simpleName ?: "Unknown error", cause = e)
    }
}
