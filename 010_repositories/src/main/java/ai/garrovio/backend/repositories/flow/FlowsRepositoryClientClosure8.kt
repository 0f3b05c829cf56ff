/*
 * Lazily builds a sync-server error message from the method and API URI, formatted only when
 * invoked.
 */
package ai.garrovio.backend.repositories.flow

class FlowsRepositoryClientClosure8(private val method: String, private val apiUri: String): () -> Any {

    override fun invoke() = "Error while calling a sync server: $method $apiUri"

}
