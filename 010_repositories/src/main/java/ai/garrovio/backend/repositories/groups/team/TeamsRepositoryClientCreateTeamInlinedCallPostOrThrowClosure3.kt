/*
 * Builds, only when invoked, a message giving an HTTP method, API URI and how long the call took.
 */
package ai.garrovio.backend.repositories.groups.team

import kotlin.time.Duration

public class TeamsRepositoryClientCreateTeamInlinedCallPostOrThrowClosure3(
    public val duration: Duration,
    public val method: String,
    public val apiUri: String,
) : Function0<Any> {
    public override fun invoke(): Any = "$method $apiUri during: $duration"
}
