/*
 * Fetches Snowflake metadata for a connector (database, schema, table/view and column listings,
 * plus SQL metadata) and keeps each kind in its own expiring, size-bounded cache keyed by
 * connector id. fetchMetaOnDemand narrows one level at a time: database names, then schemas, then
 * units, then one unit's details. Each level is resolved only when the level above it comes to
 * exactly one value. Lookup failures are logged and become empty lists, null or an error-carrying
 * SqlMeta. testConnection is the exception: it reports an unusable system schema by throwing.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.IgnoreSQLException
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.core.api.database.DatabaseColumnMeta
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.api.database.DatabaseUnitName
import ai.garrovio.core.api.database.DbMetaCacheKey
import ai.garrovio.core.api.database.SqlMeta
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.tools.CacheLogger
import ai.garrovio.types.cache.META_FETCHER_EXPIRE_AFTER_WRITE
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.DatabaseMeta
import ai.garrovio.types.connectors.SnowflakeTestConnectionMeta
import ai.garrovio.types.identifiers.ConnectorId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache

import java.util.ConcurrentModificationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.coroutineScope

object SnowflakeMetaFetcher : MetaFetcher {

    val logger: KLogger = KotlinLogging.logger { }

    private const val NON_READ_ONLY_DATABASE = "STANDARD"

    override suspend fun testConnection(
        connector: Connector
    ): SnowflakeTestConnectionMeta {
        // The holders start as empty lists and the transaction block stores its results in them.
        // The later !! reads throw if the block stored null.
        val dbs = AtomicReference<List<DatabaseMeta>?>(emptyList())
        val warehouses = AtomicReference<List<String>?>(emptyList())
        val schemas = AtomicReference<List<String>?>(emptyList())
        val name = "SnowflakeTestConnection"
        transaction(connector.db, name) {
            coroutineScope(SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x3(this, name, dbs, warehouses, schemas))
        }
        val (maybeDatabase, maybeSchema) = connector.connectorMeta.systemSchema()
        // The check applies only when a system database is configured and the schema is not
        // GARROVIO_AI. For example, database ANALYTICS with schema TOOLS requires
        // "ANALYTICS:TOOLS" among the fetched schemas, otherwise check throws
        // IllegalStateException.
        if (maybeDatabase != null && maybeSchema != "GARROVIO_AI") {
            val fullName = "$maybeDatabase:$maybeSchema"
            check(fullName in schemas.get()!!) {
                "Database and Schema you chose for Garrovio system tables and UDFs does not exist."
            }
        }
        return SnowflakeTestConnectionMeta(
            dbs.get()!!.toTypedArray(),
            mapSchemas(schemas.get()!!).toTypedArray(),
            warehouses.get()!!.toTypedArray()
        )
    }

    /**
     * Keyed by connector, a combined database-and-schema string and unit name; see the key
     * construction in requestSnowflakeColumnsMetaResult.
     */
    private val columnsMetaCache =
        Cache.Builder<Triple<ConnectorId, String, String>, List<DatabaseColumnMeta>>()
            .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
            .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
            .build()
    private val schemasCache = Cache.Builder<Pair<ConnectorId, String>, List<String>>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()
    private val dbMetaCache = Cache.Builder<DbMetaCacheKey, DatabaseUnit>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()
    private val dbNamesCache = Cache.Builder<ConnectorId, List<String>>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()
    private val unitNameCache =
        Cache.Builder<Triple<ConnectorId, String, String>, List<DatabaseUnitName>>()
            .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
            .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
            .build()

    private val sqlCache = Cache.Builder<Pair<ConnectorId, String>, SqlMeta>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    /**
     * invalidate clears exactly these caches, so any new cache must be added here to be reset with
     * the others.
     */
    private val caches: List<Cache<*, *>> =
        listOf(dbMetaCache, columnsMetaCache, unitNameCache, dbNamesCache, schemasCache, sqlCache)

    internal fun Transaction.requestSnowflakeColumnsMetaResult(
        connectorId: ConnectorId,
        dbName: String,
        schemaName: String,
        unitName: String
    ): Collection<DatabaseColumnMeta> {
        // Runs the column query on this transaction's connection and returns columns in ordinal
        // order.
        fun query(): List<DatabaseColumnMeta> {
            // the database name is a quoted identifier, so embedded double quotes are doubled
            val quotedDbName = dbName.replace("\"", "\"\"")
            // An identifier cannot be a bind parameter, so the database name is interpolated
            // inside double quotes while schema and table names are bound safely as parameters.
            val statement = connection
                .prepareStatement(
                    """
                        SELECT
                                COLUMN_NAME,
                                DATA_TYPE,
                                CHARACTER_MAXIMUM_LENGTH,
                                TABLE_SCHEMA,
                                TABLE_NAME
                        FROM
                                "$quotedDbName".INFORMATION_SCHEMA.COLUMNS
                        WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                        ORDER BY ordinal_position;
                    """.trimIndent(),
                    false,
                )
            statement.setString(1, schemaName)
            statement.setString(2, unitName)
            val queryResult = statement.executeQuery()
            val result = buildList(128) {
                while (queryResult.next()) {
                    val columnName = queryResult.getString("COLUMN_NAME")
                    val dataType = queryResult.getString("DATA_TYPE")
                    // JDBC getInt returns 0 for SQL NULL, so columns without a character length
                    // get 0.
                    val characterLength = queryResult.getInt("CHARACTER_MAXIMUM_LENGTH")
                    // A null name or type throws here. The outer catch turns that into an empty
                    // result.
                    add(DatabaseColumnMeta(columnName!!, dataType!!, characterLength))
                }
            }
            queryResult.close()
            return result
        }

        return try {
            // The length prefix keeps database and schema boundaries distinct: db "AB" with schema
            // "C" gives "2:ABC", while db "A" with schema "BC" gives "1:ABC".
            val cacheKey = Triple(connectorId, "${dbName.length}:$dbName$schemaName", unitName)
            try {
                // The get and put are separate steps, so concurrent misses may each run the query.
                // The last put wins.
                val result = columnsMetaCache.get(cacheKey) ?: (query().also { columnsMetaCache.put(cacheKey, it) })
                CacheLogger.logger.debug(
                    SnowflakeMetaFetcherRequestSnowflakeColumnsMetaResultInlinedGetNonBlockingClosure(cacheKey)
                )
                result
            } catch (e: ConcurrentModificationException) {
                query().also {
                    try {
                        columnsMetaCache.put(cacheKey, it)
                    } catch (e: Throwable) {
                        CacheLogger.logger.error(
                            e,
                            SnowflakeMetaFetcherRequestSnowflakeColumnsMetaResultInlinedGetNonBlockingClosure2(": Cache put failed")
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a query error, yields an empty list, so callers cannot tell
            // "no columns" apart from an error.
            logger.error { e.message }
            emptyList()
        }
    }

    override suspend fun fetchMetaOnDemand(
        connector: Connector,
        request: ConnectorMetaRequest
    ): DatabaseMetaInfo {
        // A null or blank requested database means every database of the connector is listed.
        val dbNames = request.dbName.takeIf { !it.isNullOrBlank() }?.let { listOf(it) }
            ?: connector.fetchDatabaseNames()
        // getSchemas returns null unless exactly one database is in play.
        val schemaNames = request.schema.takeIf { !it.isNullOrBlank() }?.let { listOf(it) }
            ?: getSchemas(dbNames, connector)
        // A request naming both unit and type is used directly without a query. Otherwise units
        // are listed only when exactly one schema is known, and they come from the first database
        // name.
        val unitNames =
            if (!request.unitName.isNullOrBlank() && !request.unitType.isNullOrBlank()) {
                // The non-blank check does not smart-cast these properties, so they are re-read
                // and checked for null.
                val unitName = requireNotNull(request.unitName) { "Unit Name was changed after check" }
                val unitType = requireNotNull(request.unitType) { "Unit Type was changed after check" }
                listOf(DatabaseUnitName(unitName, unitType))
            } else {
                schemaNames?.singleOrNull()?.let {
                    connector.fetchUnitNames(dbNames.first(), it)
                }
            }
        // Unit details are fetched only when exactly one unit results and both a database and a
        // schema are present.
        val db = unitNames?.singleOrNull()?.let { unitName ->
            val dbName = dbNames.firstOrNull()
            val schema = schemaNames?.firstOrNull()
            if (dbName != null && schema != null) {
                // An unknown type string throws IllegalArgumentException here, outside
                // fetchDatabaseMeta's error handling, so it reaches the caller.
                val unitType = TableType.valueOf(unitName.type)
                connector.fetchDatabaseMeta(unitType, unitName.name, dbName, schema)
            } else {
                null
            }
        }
        // Null schema or unit arrays mean that level was not resolved, not that it is empty.
        return DatabaseMetaInfo(
            request.connectorId,
            dbNames.toTypedArray(),
            schemaNames?.toTypedArray(),
            unitNames?.toTypedArray(),
            db
        )
    }

    override suspend fun fetchSqlMetaOnDemand(connector: Connector, sql: String): SqlMeta {
        return try {
            // The loader runs only on a cache miss. If it throws, the error message is returned
            // inside SqlMeta instead of being raised.
            sqlCache.get(
                Pair(connector.connectorId, sql),
                SnowflakeMetaFetcherFetchSqlMetaOnDemandClosure2(connector, sql)
            )
        } catch (e: Exception) {
            logger.error(e) { "Fetch sql meta(connector=${connector.display()}, sql=$sql): ${e.message}" }
            SqlMeta(sql, error = e.message)
        }
    }

    override fun invalidate() {
        caches.forEach { it.invalidateAll() }
    }

    // in case of eec connector, schemas should be starts with connector_meta:schemaPrefix
    private suspend fun getSchemas(dbNames: List<String>, connector: Connector): List<String>? {
        // Schemas can only be listed for a single database. With several databases, or none, the
        // result is null.
        val dbName = dbNames.singleOrNull() ?: return null
        val schemaNames = connector.fetchSchemaNames(dbName)
        val connectorMeta = connector.connectorMeta
        // Filtering applies only to external ELT connectors that have a prefix set. For example,
        // prefix "EEC_" keeps "EEC_SALES" and drops "PUBLIC".
        val schemaPrefix = connectorMeta.getSingleValue("eec_schema_prefix")
        return if (connectorMeta.isExternalEltConnector && schemaPrefix != null) {
            schemaNames.filter {
                it.startsWith(schemaPrefix)
            }
        } else {
            schemaNames
        }
    }

    private suspend fun Connector.fetchDatabaseNames(): List<String> {
        return try {
            // The transaction is opened only on a miss. Its result is stored per connector until
            // it expires or invalidate runs.
            dbNamesCache.get(connectorId) {
                val name = "SnowflakeFetchDatabaseNames"
                transaction(db, name) {
                    coroutineScope(SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(this, name, this@fetchDatabaseNames))
                }
            }
        } catch (e: Exception) {
            // The failure is logged without the stack trace and the caller gets an empty list.
            logger.error { "Fetch DB name(connector=${display()}: ${e.message}" }
            emptyList()
        }
    }

    private suspend fun Connector.fetchSchemaNames(dbName: String): List<String> {
        return try {
            // The key is the connector plus database, so each database's schema list is cached
            // separately.
            schemasCache.get(Pair(connectorId, dbName), SnowflakeMetaFetcherFetchSchemaNamesClosure2(this, dbName))
        } catch (e: Exception) {
            logger.error(e) { "Fetch schema name(connector=${display()}, dbName=$dbName): ${e.message}" }
            emptyList()
        }
    }

    private suspend fun Connector.fetchUnitNames(
        dbName: String,
        schemaName: String
    ): List<DatabaseUnitName> {
        return try {
            // Only tables and views are requested as unit kinds.
            val units = listOf(TableType.TABLE, TableType.VIEW)
            unitNameCache.get(
                Triple(connectorId, dbName, schemaName),
                SnowflakeMetaFetcherFetchUnitNamesClosure2(this, dbName, schemaName, units)
            )
        } catch (e: Exception) {
            logger.error { "Fetch unit name(connector=${display()}, dbName=$dbName, schema=$schemaName): ${e.message}" }
            emptyList()
        }
    }

    private suspend fun Connector.fetchDatabaseMeta(
        unitType: TableType,
        unit: String,
        dbName: String,
        schema: String
    ): DatabaseUnit? {
        return try {
            dbMetaCache.get(
                DbMetaCacheKey(unitType.name, unit, dbName, schema, connectorId),
                SnowflakeMetaFetcherFetchDatabaseMetaClosure2(this, dbName, schema, unitType, unit)
            )
        } catch (e: IgnoreSQLException) {
            null
        } catch (e: Exception) {
            logger.error {
                "Fetch database info(connector=${display()}, dbName=$dbName, schema=$schema, unit=$unit, unitType=${unitType.name}): ${e.message}"
            }
            null
        }
    }
}
