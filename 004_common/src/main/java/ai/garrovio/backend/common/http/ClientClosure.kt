/*
 * Wraps an HTTP method, URI and duration as a function returning a one-line summary.
 */
package ai.garrovio.backend.common.http

import kotlin.time.Duration

class ClientClosure(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override fun invoke(): Any {
        // For example, GET, /users and 150 milliseconds give "GET /users during: 150ms".
        return "$method $apiUri during: $duration"
    }
}
