/*
 * Captures one ConnectorMeta and, when invoked with a ConnectorsRepository, passes it to
 * updateConnector and returns Unit.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.types.connectors.ConnectorMeta

internal class ConnectorsRepositoryProviderUpdateConnectorClosure2(
    private val connectorMeta: ConnectorMeta
) : suspend (ConnectorsRepository) -> Unit {
    override suspend fun invoke(repository: ConnectorsRepository) {
        repository.updateConnector(connectorMeta)
    }
}
