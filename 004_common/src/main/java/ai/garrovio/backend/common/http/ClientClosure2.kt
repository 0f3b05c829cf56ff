package ai.garrovio.backend.common.http

import kotlin.time.Duration

/** Log message for a request and how long it took. */
class ClientClosure2(
  private val duration: Duration,
  private val method: String,
  private val apiUri: String
): () -> Any? {
  override fun invoke(): Any = "$method $apiUri during: $duration"
}
