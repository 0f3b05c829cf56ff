/*
 * Connects to the Snowflake database of a connector and keeps the system schema in which the
 * application's format tables and functions live. The connection is opened by the companion's
 * connect while the superclass is constructed, and it is closed when the lifetime terminates.
 * createTablesOrUpdate runs its steps in order inside one transaction: function setup, system
 * database context, missing tables and columns, then seeding the two format tables only while they
 * are empty. dropAll removes the whole schema, while manualDrop removes only its tables. Both drop
 * methods log failures and do not rethrow them.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.DatabaseFactory
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta

/**
 * The design-time database on Snowflake: the connector's own database, the application's tables, formats
 * and functions in its system schema ([ConnectorMeta.systemSchema]).
 */
class SnowflakeUserTablesDB(
    lifetime: Lifetime,
    connectorMeta: ConnectorMeta,
    expressionCompiler: ExpressionCompiler,
) : SnowflakeConnectorImpl(connect(lifetime, connectorMeta), connectorMeta, expressionCompiler), ExecutionDB {

    /**
     * Recomputed on every read, so a change in connectorMeta is picked up. The pair from
     * systemSchema() is destructured as catalog then schema, and passed to schemaPath in the order
     * schema, catalog.
     */
    private val systemSchemaPath: String
        get() = connectorMeta.systemSchema().let { (catalog, schema) -> schemaPath(schema, catalog) }

    /** Creates the system schema, its functions and the tables of the dialect's formats, filled when empty. */
    override suspend fun createTablesOrUpdate() {
        transaction(db, "CreateSnowflakeSystemTables") {
            setupUdfs(connection.connection)
            setupSystemDatabaseContext(connection)
            SchemaUtils.createMissingTablesAndColumns(this, DTFormatTable, DTFormatTemplateTable)
            // Seeding runs only on an empty table. A table that already holds at least one row is
            // left as is, so entries added to formatMap later are not inserted by this call.
            if (DTFormatTable.selectAll().count(this) == 0L) {
                DTFormatTable.batchInsert(this, SnowflakeDataTypeProvider.formatMap.entries) { (id, format) ->
                    this[DTFormatTable.formatId] = id
                    this[DTFormatTable.realFormat] = format
                }
            }
            if (DTFormatTemplateTable.selectAll().count(this) == 0L) {
                DTFormatTemplateTable.batchInsert(this, SnowflakeDataTypeProvider.formatTemplateMap.entries) { (id, templates) ->
                    this[DTFormatTemplateTable.templateId] = id
                    // Only the first template of each id is stored. An id whose template list is
                    // empty makes first() throw NoSuchElementException, which fails the whole
                    // transaction.
                    this[DTFormatTemplateTable.realTemplate] = templates.first()
                }
            }
        }
    }

    /** Drops the system schema with all it holds. */
    override fun dropAll() {
        logger.warn { "Dropping the system schema $systemSchemaPath of ${connectorMeta.display()}" }
        try {
            // IF EXISTS turns a missing schema into a no-op, and CASCADE also drops every table
            // and function inside it.
            db.fetchMetaConnection().createStatement().use { it.execute("DROP SCHEMA IF EXISTS $systemSchemaPath CASCADE") }
            // Reached only when the DROP succeeded, because an exception jumps straight to the
            // catch.
            forgetSnowflakeUdfs(systemSchemaPath)
        } catch (e: Exception) {
            // The error is swallowed, so the caller gets no signal that the schema may still
            // exist.
            logger.error(e) { "dropAll" }
        }
    }

    /** Drops the tables of the system schema one by one, keeping the schema and its functions. */
    override fun manualDrop() {
        try {
            db.fetchMetaConnection().createStatement().use { statement ->
                val tables = statement.executeQuery("SHOW TERSE TABLES IN SCHEMA $systemSchemaPath").use { set ->
                    generateSequence { if (set.next()) set.getString("name") else null }.toList()
                }
                // The names are first read in full into a list. Running another statement on the
                // same JDBC Statement closes its open ResultSet, so dropping while iterating would
                // cut the listing short. Each name is quoted, so mixed-case names match exactly.
                tables.forEach { statement.execute("DROP TABLE IF EXISTS $systemSchemaPath.${quoteIdentifier(it)}") }
            }
        } catch (e: Exception) {
            logger.error(e) { "manualDrop" }
        }
    }

    private companion object {
        /**
         * Lives in the companion because it is called in the superclass constructor argument,
         * before any instance exists. The close is registered only if the lifetime is still alive.
         */
        fun connect(lifetime: Lifetime, connectorMeta: ConnectorMeta): Database = DatabaseFactory.connect(
            lifetime,
            dialect = SnowflakeDialect,
            url = connectorMeta.snowflakeDelegate.connectionUrl(),
            user = connectorMeta.username,
            password = connectorMeta.password,
            setupConnection = { snowflakeConnectionSetup(connectorMeta, it) },
        ).also { db -> lifetime.onTerminationIfAlive { db.close() } }
    }
}
