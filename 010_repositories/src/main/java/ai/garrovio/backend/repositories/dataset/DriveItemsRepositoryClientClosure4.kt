/*
 * Holds an HTTP method and API URI; when invoked, it returns an error message naming that sync
 * server call.
 */
package ai.garrovio.backend.repositories.dataset

class DriveItemsRepositoryClientClosure4 (
                  method: String,
                  apiuri: String
):() -> Any {
    private val method: String
    private val apiUri: String

    init {
        this.method = method
        this.apiUri = apiuri
    } //end init
    override fun invoke()
            = "Error while calling a sync server: $method $apiUri"
} //end class
