/*
 * Builds, only when invoked, an error message naming the HTTP method and API URI of a sync-server
 * call.
 */
package ai.garrovio.backend.repositories.graphmemory

public class GraphMemoryRepositoryClientUpdateDictionaryInlinedCallPutOrThrowClosure4(
    private val method: String,
    private val apiUri: String,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return "Error while calling a sync server: $method $apiUri"
    }
}
