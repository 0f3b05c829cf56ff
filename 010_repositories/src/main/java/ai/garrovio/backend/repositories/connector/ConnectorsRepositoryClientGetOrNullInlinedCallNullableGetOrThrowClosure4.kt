/*
 * Builds the error text for a failed sync-server call from the HTTP method and API URI.
 */
package ai.garrovio.backend.repositories.connector

class ConnectorsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(
  private val method: String,
  private val apiUri: String
) : () -> Any {

  override fun invoke(): Any {
    return "Error while calling a sync server: $method $apiUri"
  }


}
