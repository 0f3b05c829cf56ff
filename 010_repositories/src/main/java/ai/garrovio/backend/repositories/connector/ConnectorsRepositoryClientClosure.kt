/*
 * Callback that calls invalidate on the given ConnectorsRepositoryClient.
 */
package ai.garrovio.backend.repositories.connector

internal class ConnectorsRepositoryClientClosure(private val receiver: ConnectorsRepositoryClient) : () -> Unit {
    override fun invoke() {
        receiver.invalidate()
    }
}
