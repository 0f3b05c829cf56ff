/*
 * Wraps a captured list of connector ids as a suspend function that, given any
 * ConnectorsRepository, returns its getList result for them.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId

internal class ConnectorsRepositoryProviderGetListClosure2(
    private val ids: List<ConnectorId>
) : suspend (ConnectorsRepository) -> List<ConnectorMeta> {
    override suspend fun invoke(repository: ConnectorsRepository): List<ConnectorMeta> {
        return repository.getList(ids)
    }
}
