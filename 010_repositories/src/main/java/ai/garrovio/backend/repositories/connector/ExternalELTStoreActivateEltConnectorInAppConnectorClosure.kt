/*
 * Stateless predicate that returns a ConnectorMeta's isExternalEltConnector flag, usable wherever
 * a (ConnectorMeta) -> Boolean is accepted.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.types.connectors.ConnectorMeta

internal object ExternalELTStoreActivateEltConnectorInAppConnectorClosure : (ConnectorMeta) -> Boolean {
    override fun invoke(connectorMeta: ConnectorMeta): Boolean = connectorMeta.isExternalEltConnector
}
