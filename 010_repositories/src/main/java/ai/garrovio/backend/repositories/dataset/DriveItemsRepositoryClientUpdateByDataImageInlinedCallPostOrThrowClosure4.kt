/*
 * Builds the error message for a failed sync server call, naming its HTTP method and URI.
 */
package ai.garrovio.backend.repositories.dataset

class DriveItemsRepositoryClientUpdateByDataImageInlinedCallPostOrThrowClosure4(private val method: String, private val apiUri: String) : () -> Any? {
    override fun invoke() = "Error while calling a sync server: $method $apiUri"
}
