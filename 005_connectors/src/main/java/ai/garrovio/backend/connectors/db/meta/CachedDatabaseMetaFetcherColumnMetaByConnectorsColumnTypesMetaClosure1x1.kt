/*
 * Holds a connector request and sample settings so that column type metadata can be fetched later
 * through a no-argument suspend call.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.settings.SampleSettings

class CachedDatabaseMetaFetcherColumnMetaByConnectorsColumnTypesMetaClosure1x1(
    private val fetcher: CachedDatabaseMetaFetcher,
    private val connectorMetaRequest: ConnectorMetaRequest,
    private val sampleSettings: SampleSettings
) : suspend () -> ColumnTypesMeta {
    override suspend fun invoke(): ColumnTypesMeta {
        // A null result from the base fetcher becomes ColumnTypesMeta.EMPTY, so callers never
        // receive null.
        return fetcher.base.columnMetaByConnectors(connectorMetaRequest, sampleSettings) ?: ColumnTypesMeta.EMPTY
    }
}
