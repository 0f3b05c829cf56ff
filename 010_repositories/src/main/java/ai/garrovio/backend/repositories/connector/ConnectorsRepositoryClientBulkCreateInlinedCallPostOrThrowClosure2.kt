/*
 * Builds a message only when invoked, for example "POST <apiUri> during: 1.5s".
 */
package ai.garrovio.backend.repositories.connector

import kotlin.time.Duration

class ConnectorsRepositoryClientBulkCreateInlinedCallPostOrThrowClosure2(
  private val duration: Duration,
  private val method: String,
  private val apiUri: String
) : () -> Any {
  override fun invoke(): Any {
    return "$method $apiUri during: $duration"
  }
}
