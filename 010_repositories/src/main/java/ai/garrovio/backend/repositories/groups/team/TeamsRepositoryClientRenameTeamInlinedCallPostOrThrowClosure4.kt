/*
 * Builds an error message naming the HTTP method and API URI of a failed call.
 */
package ai.garrovio.backend.repositories.groups.team

class TeamsRepositoryClientRenameTeamInlinedCallPostOrThrowClosure4(
  val method: String,
  val apiUri: String,
) : () -> Any? {
  override fun invoke(): Any? = "Error while calling a sync server: $method $apiUri"
}
