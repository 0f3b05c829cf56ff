/*
 * On each invoke, returns method, apiUri and duration as one message; for example, a two-second
 * duration gives "GET base during: 2s".
 */
package ai.garrovio.backend.repositories.groups.team

import kotlin.time.Duration

class TeamsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any? {
    override operator fun invoke(): Any? {
        return """$method $apiUri during: $duration"""
    }
}
