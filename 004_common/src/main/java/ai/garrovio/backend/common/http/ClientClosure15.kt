package ai.garrovio.backend.common.http

import kotlin.time.Duration

/** Log message for a file stream upload and how long it took. */
class ClientClosure15(
  private val duration: Duration,
  private val client: Client,
  private val name: String
): () -> Any? {
  override fun invoke(): Any = "sendFileStream ${client.apiUri}/$name during: $duration"
}
