/*
 * Builds a lazy error message naming the method and API URI of a sync-server call.
 */
package ai.garrovio.backend.repositories.dataset

class DriveItemsRepositoryClientGetAllInlinedCallGetListClosure4(
    private val method: String,
    private val apiUri: String,
) : () -> Any {
  public override operator fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
