/*
 * Supplies a message with the method, API address and elapsed duration, built only when invoke
 * runs.
 */
package ai.garrovio.backend.repositories.groups.team

import kotlin.time.Duration

class GetUserTeamNameTeamNameInlined3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any? {
    override fun invoke(): String {
        return "$method ${apiUri} during: $duration"
    }
}
