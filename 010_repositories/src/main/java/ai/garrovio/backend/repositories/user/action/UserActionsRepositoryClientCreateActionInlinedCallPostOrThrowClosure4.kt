package ai.garrovio.backend.repositories.user.action

/**
 * Builds the error message for a failed request.
 */
class UserActionsRepositoryClientCreateActionInlinedCallPostOrThrowClosure4(
  private val method: String,
  private val apiUri: String,
) : () -> Any {
  override fun invoke(): Any =
    "Error while calling a sync server: ${method} ${apiUri}"
}
