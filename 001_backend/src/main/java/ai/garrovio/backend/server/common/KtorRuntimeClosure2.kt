/*
 * Produces the warning text reporting how long lifetime termination took.
 */
package ai.garrovio.backend.server.common

import kotlin.time.Duration

class KtorRuntimeClosure2(private val duration: Duration) : () -> Any {
    override fun invoke(): Any {
        return "AppLifetime has been terminated, took $duration"
    }
}
