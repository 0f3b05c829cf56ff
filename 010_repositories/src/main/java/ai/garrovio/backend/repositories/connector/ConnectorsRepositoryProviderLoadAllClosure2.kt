/*
 * Stateless suspend function object that asks whichever ConnectorsRepository it receives to
 * loadAll and returns that list unchanged.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.types.connectors.ConnectorMeta

internal class ConnectorsRepositoryProviderLoadAllClosure2 : suspend (ConnectorsRepository) -> List<ConnectorMeta> {
    override suspend fun invoke(repository: ConnectorsRepository): List<ConnectorMeta> {
        return repository.loadAll()
    }
}
