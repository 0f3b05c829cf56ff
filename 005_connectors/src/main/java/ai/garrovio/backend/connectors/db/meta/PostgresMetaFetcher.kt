/*
 * Reads PostgreSQL catalog metadata for a connector: the databases and schemas for a connection
 * test, and, on demand, schema names, table and view names, single-unit details, column lists and
 * SQL metadata. Each lookup goes through one of five expiring, size-bounded caches that live in
 * this singleton and are shared by every caller. fetchMetaOnDemand narrows step by step from
 * database to schema to unit, and goes one level deeper only when the level above resolves to
 * exactly one entry. Lookup failures are logged and turned into empty or null results rather than
 * thrown, except for a missing schema.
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
import ai.garrovio.tools.tools.getNonBlocking
import ai.garrovio.types.cache.META_FETCHER_EXPIRE_AFTER_WRITE
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.DatabaseMeta
import ai.garrovio.types.connectors.PostgreSQLTestConnectionMeta
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlinx.coroutines.coroutineScope

object PostgresMetaFetcher : MetaFetcher {
    override suspend fun testConnection(connector: Connector): PostgreSQLTestConnectionMeta {
        var dbs = listOf<DatabaseMeta>()
        var dbSchemas = listOf<String>()
        // Both queries run in one transaction, and the lambda assigns the outer vars, so the
        // result is built only after the transaction block returns.
        transaction(connector.db, "PostgresTestConnection") {
            dbs = databasesMeta()
            dbSchemas = schemasMeta(displayedSchemaConditions)
        }
        return PostgreSQLTestConnectionMeta(dbs.toTypedArray(), mapSchemas(dbSchemas).toTypedArray())
    }

    /**
     * All five caches drop entries a fixed time after they are written and hold at most the
     * configured size. Keys include the connector id or the connection URL, so connectors never
     * share entries.
     */
    private val dbMetaCache = Cache.Builder<DbMetaCacheKey, DatabaseUnit>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    private val columnsMetaCache = Cache.Builder<Pair<String, String>, List<DatabaseColumnMeta>>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    private val unitsNameCache = Cache.Builder<Pair<ConnectorId, String>, List<DatabaseUnitName>>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    private val schemasCache = Cache.Builder<Pair<ConnectorId, String>, List<String>>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    private val sqlCache = Cache.Builder<Pair<ConnectorId, String>, SqlMeta>()
        .expireAfterWrite(META_FETCHER_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(GarrovioConfig.cache.metaFetcherMaxCacheSize)
        .build()

    /**
     * invalidate clears the caches through this list, so a new cache must be added here too.
     */
    private val caches = listOf<Cache<*, *>>(dbMetaCache, columnsMetaCache, unitsNameCache, schemasCache, sqlCache)

    override fun invalidate() {
        caches.forEach { it.invalidateAll() }
    }

    override suspend fun fetchMetaOnDemand(connector: Connector, request: ConnectorMetaRequest): DatabaseMetaInfo {
        // The connector names at most one database, so dbNames has zero or one element.
        val dbNames = connector.connectorMeta.dbName?.let { listOf(it) } ?: emptyList()
        // A blank schema in the request counts as absent. The fallback returns null unless there
        // is exactly one database.
        val schemas = request.schema?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: getSchemas(dbNames, connector)

        val unitName = request.unitName
        val unitType = request.unitType
        // An explicit unit is used only when both name and type are non-blank. Otherwise units are
        // listed only for a single schema; for example, with schemas [a, b], unitNames is null.
        val unitNames = if (!unitName.isNullOrBlank() && !unitType.isNullOrBlank()) {
            listOf(DatabaseUnitName(unitName, unitType))
        } else {
            schemas?.singleOrNull()?.let { schema ->
                connector.fetchUnitNames(schema)
            }
        }
        // Details are loaded only for exactly one unit. A schema with two tables yields unitNames
        // of size two and a null databaseUnit.
        val databaseUnit = unitNames?.singleOrNull()?.let { unit ->
            val schema = schemas?.first()
                ?: throw IllegalArgumentException("DB unit can't be selected without schema: $request")
            // valueOf throws IllegalArgumentException if the unit type string is not a TableType
            // constant.
            connector.fetchDatabaseMeta(TableType.valueOf(unit.type), unit.name, schema)
        }

        return DatabaseMetaInfo(
            request.connectorId,
            dbNames.toTypedArray(),
            schemas?.toTypedArray(),
            unitNames?.toTypedArray(),
            databaseUnit,
        )
    }

    /**
     * Returns null when the connector has no database name, so the caller skips unit lookup
     * entirely.
     */
    private suspend fun getSchemas(dbNames: List<String>, connector: Connector): List<String>? = dbNames.singleOrNull()?.let {
        connector.fetchSchemaNames(it)
    }?.let {
        val meta = connector.connectorMeta
        val eecPrefix = meta.getSingleValue("eec_schema_prefix")
        // The prefix filter applies only to external ELT connectors that have the value set. With
        // prefix eec_, eec_sales is kept and public is dropped.
        if (meta.isExternalEltConnector && eecPrefix != null) {
            it.filter { schema ->
                schema.startsWith(eecPrefix)
            }
        } else it
    }

    private suspend fun Connector.fetchSchemaNames(dbName: String): List<String> {
        return try {
            // The cache key pairs the connector with the database name, so each database's schema
            // list is cached on its own.
            schemasCache.get(Pair(connectorId, dbName), PostgresMetaFetcherFetchSchemaNamesClosure2(this, dbName))
        } catch (e: Exception) {
            // Any failure is logged and returned as an empty list, which callers treat the same as
            // a schema-less database.
            logger.error(e) { "Fetch schema name(connector=${this.display()}, dbName=$dbName): ${e.message}" }
            emptyList()
        }
    }

    private suspend fun Connector.fetchUnitNames(schemaName: String): List<DatabaseUnitName> {
        return try {
            // Only tables and views are requested; other relation kinds are not listed.
            val units = listOf(TableType.TABLE, TableType.VIEW)
            unitsNameCache.get(Pair(connectorId, schemaName), PostgresMetaFetcherFetchUnitNamesClosure2(this, units, schemaName))
        } catch (e: Exception) {
            logger.error(e) { "Fetch unit name(connector=${this.display()}, schema=$schemaName): ${e.message}" }
            emptyList()
        }
    }

    private suspend fun Connector.fetchDatabaseMeta(
        unitType: TableType,
        unit: String,
        schema: String,
    ): DatabaseUnit? {
        return try {
            // The key combines unit type, name, schema and connector, so a table and a view with
            // the same name are cached apart.
            val key = DbMetaCacheKey(unitType.name, unit, "", schema, connectorId)
            dbMetaCache.get(key) {
                val name = "PostgresFetchDatabaseMeta"
                transaction(db, name) {
                    coroutineScope(PostgresMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x3(this, name, unitType, unit, schema))
                }
            }
        } catch (e: IgnoreSQLException) {
            null
        } catch (e: Exception) {
            logger.error(e) { "Fetch database info(connector=${this.display()}, schema=$schema, unit=$unit, unitType=${unitType.name}): ${e.message}" }
            null
        }
    }

    internal fun Transaction.requestPostgresColumnsMetaResult(
        schemaName: String,
        unitName: String,
    ): Collection<DatabaseColumnMeta> {
        // the database is part of the key: two connectors may each hold a table of that schema and name
        val cacheKey = Pair("${connection.connection.metaData.url}/$schemaName", unitName)
        return columnsMetaCache.getNonBlocking(cacheKey) {
            // The schema and unit name are bound as parameters rather than spliced into the SQL
            // text.
            val statement = connection.prepareStatement(
                """
                        SELECT column_name,
                               data_type,
                               character_maximum_length,
                               table_schema,
                               table_name
                        FROM information_schema.columns
                        WHERE columns.table_schema = ?
                          AND columns.table_name = ?;
                    """.trimIndent(),
                false,
            )
            statement.setString(1, schemaName)
            statement.setString(2, unitName)
            val columnsMeta = statement.executeQuery().let { resultSet ->
                val metadataList = ArrayList<DatabaseColumnMeta>(128)
                // Each row of information_schema.columns becomes one DatabaseColumnMeta, in the
                // order the query returns them.
                while (resultSet.next()) {
                    val member = resultSet.getString("COLUMN_NAME")
                    val dataType = resultSet.getString("DATA_TYPE")
                    // JDBC getInt returns 0 for SQL NULL, so columns without a character limit get
                    // length 0.
                    val length = resultSet.getInt("CHARACTER_MAXIMUM_LENGTH")
                    metadataList.add(
                        DatabaseColumnMeta(
                            member!!,
                            dataType!!,
                            length,
                        ),
                    )
                }
                resultSet.close()
                metadataList
            }
            columnsMeta
        }
    }

    override suspend fun fetchSqlMetaOnDemand(connector: Connector, sql: String): SqlMeta {
        try {
            // The key uses the exact SQL text, so queries that differ only in whitespace are
            // cached separately.
            val key = Pair(connector.connectorId, sql)
            return sqlCache.get(key, PostgresMetaFetcherFetchSqlMetaOnDemandClosure2(connector, sql))
        } catch (e: Exception) {
            logger.error(e) { "Fetch sql meta(connector=${connector.display()}, sql=$sql): ${e.message}" }
            // On failure the caller still gets a SqlMeta for the SQL, with the exception message
            // in its error field.
            return SqlMeta(sql, error = e.message)
        }
    }

    val logger = KotlinLogging.logger { }

    /**
     * These SQL conditions on information_schema.schemata are passed to schemasMeta during the
     * connection test. They hide system, temporary and TOAST schemas, and schemas owned by
     * rdsadmin.
     */
    internal val displayedSchemaConditions = listOf(
        "schemata.schema_owner != 'rdsadmin'",
        "schemata.schema_name NOT LIKE 'pg_temp%'",
        "schemata.schema_name NOT LIKE 'pg_toast%'",
        "schemata.schema_name != 'pg_catalog'",
        "schemata.schema_name != 'information_schema'",
    )
}
