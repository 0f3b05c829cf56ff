/*
 * Produces on invocation a text naming the method and API URI together with how long the call
 * took.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import kotlin.time.Duration

class JobRunTablesRepositoryClientCreateJobRunTableInlinedCallPostOrThrowClosure3(
  private val duration: Duration,
  private val method: String,
  private val apiUri: String
) : () -> Any {
  override fun invoke() = "$method $apiUri during: $duration"
}
