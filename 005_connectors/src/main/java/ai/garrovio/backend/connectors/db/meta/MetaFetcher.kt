/*
 * Declares the contract for reading database metadata through a Connector: testing a connection,
 * fetching metadata for a request, and fetching metadata for a SQL string.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.TestConnectionMeta

interface MetaFetcher {
    suspend fun testConnection(connector: Connector): TestConnectionMeta
    suspend fun fetchMetaOnDemand(connector: Connector, request: ConnectorMetaRequest): DatabaseMetaInfo
    suspend fun fetchSqlMetaOnDemand(connector: Connector, sql: String): SqlMeta

    /**
     * The only member that does not suspend, so it can be called outside a coroutine.
     */
    fun invalidate()
}
