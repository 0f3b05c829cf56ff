/*
 * On invoke, builds an error message naming the HTTP method and URI of a failed sync-server call.
 */
package ai.garrovio.backend.repositories.connector

public class ConnectorsRepositoryClientCreateInlinedCallPostOrThrowClosure4(
  private val method: String,
  private val apiUri: String,
) : () -> Any {
  public override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
