/*
 * Serves database, SQL and column-type metadata for external connectors reached through a
 * ConnectorProvider. Metadata requests are filtered, their connectors connected in one batch,
 * resolved to connectors and handed in parallel to a Snowflake or Postgres meta fetcher chosen by
 * connector type. Column types are guessed by reading sample rows from the external table inside a
 * transaction and feeding each value to a per-column TypeGuesserState, with the result cached by
 * qualified unit name. Slow steps are logged as warnings, and a failed connector lookup is logged
 * and becomes an empty, null or error result instead of an exception.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.exceptions.SQLException
import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.inference.probes.TypeGuesserState
import ai.garrovio.tools.collections.toArrayList
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.types.cache.META_FETCHER_EXPIRE_AFTER_WRITE
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.coroutineScope

/**
 * Equality and hashCode depend only on connectorProvider, because columnInfoCache is a body
 * property outside the constructor.
 */
data class DatabaseMetaWithConnectorManagerFetcher(
    val connectorProvider: ConnectorProvider
) : SuspendDatabaseMetaFetcher {

    companion object {
        internal val logger = KotlinLogging.logger { }

        /** At most the sample size of rows of [query]; a failing query gives none, a slow one is logged. */
        internal fun runSampleQuery(transaction: Transaction, sampleSettings: SampleSettings, query: Query): List<ResultRow> =
            measureTimedValue {
                // Only SQLException is caught, so other exceptions from iterating propagate out of
                // measureTimedValue and skip the slow-query warning.
                try {
                    query.iterator(transaction).toArrayList(sampleSettings.samplingSizeOrDefault)
                } catch (e: SQLException) {
                    logger.error { e.message }
                    emptyList()
                }
            }.also { (_, duration) -> if (duration > 10.seconds) logger.warn { "Fetch external sample data took: $duration" } }.value
    }

    override suspend fun getConnectorsMeta() = connectorProvider.loadAllWithConnect()

    override suspend fun sqlMeta(
        sql: String
    ): SqlMeta {
        // An IllegalArgumentException while resolving the design-time connector is returned as the
        // error inside SqlMeta, while other exception types propagate.
        val connector = try {
            connectorProvider.designTimeDB
        } catch (e: IllegalArgumentException) {
            logger.error { "Error while retrieve SQL meta: ${e.message}" }
            return SqlMeta(sql = sql, error = e.message)
        }
        // The SQL dialect fetcher is picked from the design-time connector's type, not from any
        // request.
        return getSpecificDbMetaFetcher(connector.connectorMeta).fetchSqlMetaOnDemand(connector, sql)
    }

    /**
     * Wraps the single request in a list, so the result holds at most one entry.
     */
    override suspend fun databaseMetaByConnector(
        connectorMetaRequest: ConnectorMetaRequest
    ): List<DatabaseMetaInfo> = fetchExternalDBMeta(listOf(connectorMetaRequest))

    override suspend fun databaseMetaByConnectors(
        connectorMetaRequest: List<ConnectorMetaRequest>
    ): List<DatabaseMetaInfo> = fetchExternalDBMeta(connectorMetaRequest)

    override suspend fun columnMetaByConnectors(
        connectorMetaRequest: ConnectorMetaRequest,
        sampleSettings: SampleSettings
    ): ColumnTypesMeta? {
        // Blank database or unit names return null before any connector is looked up or connected.
        if (connectorMetaRequest.dbName.isNullOrBlank()) return null
        if (connectorMetaRequest.unitName.isNullOrBlank()) return null

        return fetchExternalDBColumnInfo(connectorMetaRequest, sampleSettings)
    }

    override suspend fun rowsCount(
        connectorMetaRequest: ConnectorMetaRequest
    ): Long? {
        // Null when no meta came back or rowsCount is not a valid Long; for example "1200" gives
        // 1200 but "1.2k" gives null.
        return databaseMetaByConnector(connectorMetaRequest).firstOrNull()
            ?.meta?.rowsCount?.toLongOrNull()
    }

    override suspend fun connectorMetaById(connectorId: ConnectorId): ConnectorMeta? {
        return connectorProvider.getConnectorMeta(connectorId)
    }

    private suspend fun fetchExternalDBMeta(
        connectorMetaRequests: List<ConnectorMetaRequest>
    ): List<DatabaseMetaInfo> = connectorMetaRequests
        .filter { it.connectorId.id.isNotEmpty() }
        .filterNot { ConnectorType.isEmbedded(it.connectorId) }
        .also {
            // The labelled return exits the whole function, so connectMultiple is not called on an
            // empty list; otherwise the ids are collected into a HashSet, so two requests on one
            // connector connect it once.
            if (it.isEmpty()) return@fetchExternalDBMeta emptyList<DatabaseMetaInfo>()
        }.also { connectorProvider.connectMultiple(it.mapTo(HashSet(), ConnectorMetaRequest::connectorId)) }
        .mapNotNull {
            try {
                // A request whose connector lookup throws is logged and dropped, so the output can
                // be shorter than the input and stays aligned only with the surviving requests.
                it to connectorProvider.getConnectorById(it.connectorId)
            } catch (e: Exception) {
                logger.error { "Failed to find meta for $it, ${e.message}" }
                null
            }
        }.let { resultList ->
            resultList.mapParallel(APP_DISPATCHERS_DELAYED_RESULT_TASK) { (request, connector) ->
                val connectorMeta = connector.connectorMeta
                // Each per-connector fetch is timed separately and warned about when it takes over
                // 100 ms.
                measureTimedValue {
                    getSpecificDbMetaFetcher(connectorMeta).fetchMetaOnDemand(connector, request)
                }.also { (_, duration) ->
                    if (duration > 100.milliseconds) logger.warn(DatabaseMetaWithConnectorManagerFetcherFetchExternalDBMetaClosure4x1(duration, connectorMeta))
                }.value
            }
        }

    private fun getSpecificDbMetaFetcher(connectorMeta: ConnectorMeta): MetaFetcher {
        // Snowflake connectors get the Snowflake fetcher, and every other type falls back to the
        // Postgres one.
        return when (connectorMeta.type) {
            ConnectorType.Snowflake -> SnowflakeMetaFetcher
            else -> PostgresMetaFetcher
        }
    }

    private suspend fun fetchExternalDBColumnInfo(
        connectorMetaRequest: ConnectorMetaRequest,
        sampleSettings: SampleSettings
    ): ColumnTypesMeta? {
        if (connectorMetaRequest.connectorId.id.isEmpty()) return null
        return try {
            connectorProvider.getConnectorById(connectorMetaRequest.connectorId)
        } catch (e: Exception) {
            logger.warn { "Error getting connector for db column info: ${e.message}" }
            // This return leaves fetchExternalDBColumnInfo itself with null, not only the try
            // expression.
            return null
        }.let {
            // Unit metadata is fetched on every call, before the cache is consulted, and is paired
            // with its connector for the loader.
            getSpecificDbMetaFetcher(it.connectorMeta).fetchMetaOnDemand(it, connectorMetaRequest).meta to it
        }.let { (databaseMeta, dataSourceConnector) ->
            databaseMeta?.let {
                // On a miss the loader closure computes and stores the value under the unit's
                // qualified name, so sampleSettings do not take part in the key. A result sampled
                // with one setting is served for any other until it expires or is invalidated.
                columnInfoCache.get(
                    it.qualified(),
                    DatabaseMetaWithConnectorManagerFetcherFetchExternalDBColumnInfoClosure2(
                        it,
                        dataSourceConnector,
                        connectorMetaRequest,
                        this,
                        sampleSettings
                    )
                )
            }
        }
    }

    /**
     * Entries expire a fixed time after being written, and the cache is bounded by a configured
     * maximum size.
     */
    private val columnInfoCache = Cache.Builder<String, ColumnTypesMeta>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    internal suspend fun guessTypes(
        meta: DatabaseUnit,
        columnsToFetch: List<Column>,
        externalTable: Table,
        tableType: TableType,
        connector: Connector,
        sampleSettings: SampleSettings
    ): Map<String, TypeGuesserState> {
        // Candidate types come from the declared column data types, keyed by column name.
        val logicalNameToPossibleTypes = meta.columns.associate {
            it.name to FieldTypeUtils.guessPossibleTypes(it.dataType)
        }

        // A column to fetch whose logical name is absent from meta.columns fails requireNotNull
        // with an IllegalArgumentException.
        val typeGuesserStates: Map<String, TypeGuesserState> = columnsToFetch.associate { column ->
            column.logicalName to TypeGuesserState(requireNotNull(logicalNameToPossibleTypes[column.logicalName]) { "columnsToFetch constructed incorrectly." })
        }
        // With no columns to guess, no sample query is run at all.
        if (typeGuesserStates.isEmpty()) return emptyMap()

        measureTimedValue {
            fetchSampleDataExternalForTypes(
                sourceTable = externalTable,
                type = tableType,
                sourceConnector = connector,
                columns = columnsToFetch,
                sampleSettings = sampleSettings
            ).also { resultRows ->
                val logicalNames = columnsToFetch.map { col -> col.logicalName }
                // The value at position i of each row probes the i-th requested column, and null
                // values are passed as null. A row with 2 fields and 3 requested columns probes
                // only the first two.
                resultRows.forEach { resultRow ->
                    logicalNames.forEachIndexed { index, name ->
                        if (resultRow.fields.size > index) {
                            typeGuesserStates[name]?.probes(resultRow[index]?.toString(), true)
                        }
                    }
                }
            }
        }.also { (_, duration) -> if (duration > 100.milliseconds) logger.warn(DatabaseMetaWithConnectorManagerFetcherClosure3(duration)) }

        // The returned states are the ones mutated in place by probes during sampling.
        return typeGuesserStates
    }

    /**
     * Columns default to every column of the source table when none are passed.
     */
    private suspend fun fetchSampleDataExternalForTypes(
        sourceTable: Table,
        type: TableType,
        sourceConnector: Connector,
        columns: List<Column> = sourceTable.columns,
        sampleSettings: SampleSettings
    ): List<ResultRow> = if (columns.isEmpty()) {
        // An empty column list returns no rows without opening a transaction.
        logger.info { "No columns has been selected for fetch sample. Do nothing." }
        emptyList()
    } else {
        val sourceDB = sourceConnector.db
        val name = "FetchSampleDataExternalForTypes"
        // The actual sampling runs in the closure passed to coroutineScope, which gets this
        // transaction, its name, the sample settings, table, columns, database, connector and
        // table type.
        transaction(db = sourceDB, name = name) {
            coroutineScope(
                DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure1x3(
                    this, name, sampleSettings, sourceTable, columns, sourceDB, sourceConnector, type
                )
            )
        }
    }

    override fun invalidateExternalCaches(): Boolean {
        // Clears only the column-type cache, since unit and SQL metadata are not cached here; the
        // method always reports true.
        columnInfoCache.invalidateAll()
        return true
    }
}

/** The sample rows of [query] read in this transaction, as [DatabaseMetaWithConnectorManagerFetcher.runSampleQuery]. */
internal fun Transaction.fetchSampleDataExternalForTypesRunQuery(sampleSettings: SampleSettings, query: Query): List<ResultRow> =
    DatabaseMetaWithConnectorManagerFetcher.runSampleQuery(this, sampleSettings, query)
