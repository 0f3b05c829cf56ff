/*
 * Holds a connector id and, when invoked, looks up that connector's metadata through the fetcher's
 * base.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId

class CachedDatabaseMetaFetcherConnectorMetaByIdConnectorMetaClosure1x1(
    private val fetcher: CachedDatabaseMetaFetcher,
    private val connectorId: ConnectorId
) : suspend () -> ConnectorMeta {
    override suspend fun invoke(): ConnectorMeta {
        // A missing result is replaced by ConnectorMeta.EMPTY.
        return fetcher.base.connectorMetaById(connectorId) ?: ConnectorMeta.EMPTY
    }
}
