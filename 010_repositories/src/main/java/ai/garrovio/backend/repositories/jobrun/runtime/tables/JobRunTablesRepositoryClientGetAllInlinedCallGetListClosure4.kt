/*
 * Lazily builds the error text that names the HTTP method and API URI being called.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

class JobRunTablesRepositoryClientGetAllInlinedCallGetListClosure4(
  private val method: String,
  private val apiUri: String
) : () -> Any {
  override fun invoke() = "Error while calling a sync server: $method $apiUri"
}
