/*
 * Runtime exception that carries a redirect target alongside its message.
 */
package ai.garrovio.backend.api.auth

class RedirectException(
    val redirectTo: String,
    override val message: String,
) : RuntimeException(message)
