/*
 * Builds a one-line text of the method, API URI and duration, for example GET, api and 1.5 seconds
 * give "GET api during: 1.5s".
 */
package ai.garrovio.backend.repositories.user.tables

import kotlin.time.Duration

class UserTablesRepositoryClientGetArtefactUserTableInlinedCallNullableGetOrThrowClosure3(
  private val duration: Duration,
  private val method: String,
  private val apiUri: String
) : () -> Any {
  override operator fun invoke(): Any {
    return "$method $apiUri during: $duration"
  }
}
