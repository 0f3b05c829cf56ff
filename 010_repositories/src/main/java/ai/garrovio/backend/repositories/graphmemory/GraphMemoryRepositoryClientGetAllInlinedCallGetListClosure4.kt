/*
 * Builds, on demand, an error message naming the HTTP method and API URI of a failed call.
 */
package ai.garrovio.backend.repositories.graphmemory

class GraphMemoryRepositoryClientGetAllInlinedCallGetListClosure4(
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override operator fun invoke() = "Error while calling a sync server: ${method} ${apiUri}"
}
