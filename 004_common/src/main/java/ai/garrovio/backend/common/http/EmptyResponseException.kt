/*
 * Failure value the client helpers use for a null or zero-length response body.
 */
package ai.garrovio.backend.common.http

class EmptyResponseException(override val message: String = "empty!"): RuntimeException()
