/*
 * Builds a message naming the HTTP method, the API URI and how long the call took.
 */
package ai.garrovio.backend.repositories.groups.team

import kotlin.time.Duration

class TeamsRepositoryClientRemoveUserFromTeamInlinedCallDeleteOrThrowClosure2(
  val duration: Duration,
  val method: String,
  val apiUri: String,
) : () -> Any? {
  override fun invoke(): Any? = "$method $apiUri during: $duration"
}
