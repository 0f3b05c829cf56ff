/*
 * Builds a log message naming an HTTP method, a URI and how long the call took, as a function
 * object that formats the string only when it is called.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration

class JobRunScheduleClientNewStateInlinedCallPostOrThrowClosure2(
  private val duration: Duration, private val method: String, private val apiUri: String
) : () -> Any {
  override fun invoke(): Any = "$method $apiUri during: $duration"
}
