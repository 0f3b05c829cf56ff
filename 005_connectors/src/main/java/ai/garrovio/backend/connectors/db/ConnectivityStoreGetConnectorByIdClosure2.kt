/*
 * Resolves a connector by id inside a coroutine. Embedded ids short-circuit to the store's
 * design-time database. Any other id is looked up in the store, and on a miss the loader supplies
 * metadata that the store connects. The store is then read again, so the caller gets the instance
 * the store holds.
 */
package ai.garrovio.backend.connectors.db

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.backend.db.common.connectors.Connector
import kotlinx.coroutines.CoroutineScope

internal class ConnectivityStoreGetConnectorByIdClosure2(
    private val connectorId: ConnectorId,
    private val store: ConnectivityStore,
    private val connectorLoader: suspend (ConnectorId) -> ConnectorMeta?
) : suspend (CoroutineScope) -> Connector? {
    override suspend fun invoke(scope: CoroutineScope): Connector? {
        if (ConnectorType.isEmbedded(connectorId)) {
            ConnectivityStore.logger.warn { "ConnectorId is $connectorId, it is a design time db, not external type" }
            return store.designTimeDB
        }
        // Load and connect the connector only if it is not known yet
        if (store.readConnectorById(connectorId) == null) {
            // A null from the loader means the connector is unknown, so nothing is connected and
            // null is returned.
            val connector = connectorLoader(connectorId) ?: return null
            store.connect(connector)
        }
        return store.readConnectorById(connectorId)
    }
}
