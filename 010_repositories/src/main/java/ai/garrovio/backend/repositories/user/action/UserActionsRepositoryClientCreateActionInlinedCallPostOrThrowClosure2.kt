package ai.garrovio.backend.repositories.user.action

import kotlin.time.Duration

/**
 * Builds the log message for a request together with its duration.
 */
class UserActionsRepositoryClientCreateActionInlinedCallPostOrThrowClosure2(
  private val duration: Duration,
  private val method: String,
  private val apiUri: String,
) : () -> Any {
  override fun invoke(): Any =
    "${method} ${apiUri} during: ${duration}"
}
