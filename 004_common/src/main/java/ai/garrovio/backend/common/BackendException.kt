/*
 * Carries an integer error code alongside the message and an optional underlying cause.
 */
package ai.garrovio.backend.common

open class BackendException(
    val errorCode: Int,
    errorMessage: String,
    cause: Exception? = null,
) : Exception(errorMessage, cause)
