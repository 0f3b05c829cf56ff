package ai.garrovio.core.api.database

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId

/** Reads the metadata of the connectors' databases, for code that cannot suspend (graph compilation). */
interface DatabaseMetaFetcher {
    val databaseMeta: List<DatabaseMetaInfo>
    val connectorMeta: List<ConnectorMeta>
    val connectorsId: Set<ConnectorId>
    val columnMeta: Map<ConnectorMetaRequest, ColumnTypesMeta>

    fun databaseMetaByConnector(connectorMetaRequest: ConnectorMetaRequest): List<DatabaseMetaInfo>

    fun databaseMetaByConnectors(connectorMetaRequest: List<ConnectorMetaRequest>): List<DatabaseMetaInfo>

    /** The connector of [connectorId], or null when there is none. */
    fun connectorMetaById(connectorId: ConnectorId): ConnectorMeta?

    /** The types of the columns of the unit [connectorMetaRequest] names, guessed from a sample where undeclared. */
    fun columnMetaByConnectors(connectorMetaRequest: ConnectorMetaRequest, sampleSettings: SampleSettings): ColumnTypesMeta?
}

/** Reads the metadata of the connectors' databases. */
interface SuspendDatabaseMetaFetcher {
    suspend fun getConnectorsMeta(): List<ConnectorMeta>

    suspend fun databaseMetaByConnector(connectorMetaRequest: ConnectorMetaRequest): List<DatabaseMetaInfo>

    suspend fun databaseMetaByConnectors(connectorMetaRequest: List<ConnectorMetaRequest>): List<DatabaseMetaInfo>

    /** The types of the columns of the unit [connectorMetaRequest] names, guessed from a sample where undeclared. */
    suspend fun columnMetaByConnectors(connectorMetaRequest: ConnectorMetaRequest, sampleSettings: SampleSettings): ColumnTypesMeta?

    /** The connector of [connectorId], or null when there is none. */
    suspend fun connectorMetaById(connectorId: ConnectorId): ConnectorMeta?

    /** The number of rows of the unit [connectorMetaRequest] names, when known. */
    suspend fun rowsCount(connectorMetaRequest: ConnectorMetaRequest): Long?

    /** The fields [sql] gives on the design-time database. */
    suspend fun sqlMeta(sql: String): SqlMeta

    /** Forgets the cached column types; true when done. */
    fun invalidateExternalCaches(): Boolean
}
