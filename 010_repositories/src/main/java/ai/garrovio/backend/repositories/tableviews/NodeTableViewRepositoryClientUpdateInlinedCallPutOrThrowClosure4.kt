/*
 * Builds, only when invoked, an error message naming the method and URI of the call.
 */
package ai.garrovio.backend.repositories.tableviews

class NodeTableViewRepositoryClientUpdateInlinedCallPutOrThrowClosure4(
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override operator fun invoke() =
        "Error while calling a sync server: $method $apiUri"
}
