/*
 * On invoke, builds text with the method, URI and elapsed Duration, such as POST /items during:
 * 1.5s.
 */
package ai.garrovio.backend.repositories.connector

import kotlin.time.Duration

public class ConnectorsRepositoryClientCreateItemsInlinedCallPostOrThrowClosure2(
  private val duration: Duration,
  private val method: String,
  private val apiUri: String,
) : () -> Any {
  public override fun invoke(): Any = "$method $apiUri during: $duration"
}
