package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.JdbcConnection
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection

interface Connector {

    val db: Database
    val connectorMeta: ConnectorMeta
    val connectorId: ConnectorId
        get() = connectorMeta.connectorId
    val expressionCompiler: ExpressionCompiler
    val batchSQLExecution: Boolean

    val isAlive: Boolean
        get() = !db.isClosed

    /**
     * A [String] indicating where the system tables of the app will be stored.
     * This is a [String] that will directly be inserted into a SQL query, so it must be escaped correctly
     */
    val systemSchema: String
        get() {
            val (catalogToUse, schemaToUse) = connectorMeta.systemSchema()
            val prefix = if (catalogToUse.isNullOrEmpty()) "" else "$catalogToUse."
            return (prefix + schemaToUse)
                .takeIf { it.isNotEmpty() }
                ?.let { db.identifierManager.quoteIfPossible(it) }
                ?: ""
        }

    fun display() = connectorMeta.display()

    /**
     * Sets up the catalog/schema context of the given connection. Does nothing by default;
     * connectors that need a specific context redefine this method.
     */
    fun setupDatabaseContext(connection: JdbcConnection, catalog: String?, schema: String?) {
    }

    /**
     * Read comment on [Connector.setupDatabaseContext].
     * This function is a friendly utility that will read [connectorMeta] to find default catalog/schema to use
     */
    fun setupSystemDatabaseContext(connection: JdbcConnection) {
        val connectorMeta = connectorMeta

        val (catalog, schema) = connectorMeta.systemSchema()

        setupDatabaseContext(connection, catalog, schema)
    }

    /**
     * Sets up the UDFs in the system catalog/schema of [connectorMeta].
     */
    fun setupUdfs(connection: Connection) {
        val (catalogToUse, schemaToUse) = connectorMeta.systemSchema()
        setupUdfs(connection, schemaToUse, catalogToUse)
    }

    fun setupUdfs(connection: Connection, schemaName: String, catalogName: String?) {
    }

    /**
     * Drops the specified tables, grouped by catalog and schema, in a single transaction.
     *
     * @param userTables the tables to drop
     */
    suspend fun dropTables(userTables: List<DBUnitPath>) {
        val dbUnitGrouped = userTables.groupBy { unit -> Pair(unit.catalog, unit.schema) }

        transaction(db, "dropTables") {
            dbUnitGrouped.forEach { (catalogAndSchema, tables) ->
                SchemaUtils.dropTables(this@Connector, this, catalogAndSchema.first, catalogAndSchema.second, tables)
            }
        }
    }

    /**
     * @param name: the name of the schema to be created
     * @return the casing-transformed schema that is created, in accordance with the specified name
     */
    suspend fun createSchema(name: String): String {
        val schemaName = if (db.databaseMetadata.storesUpperCaseIdentifiers) name.uppercase() else name

        transaction(db, "CreateSchema") {
            SchemaUtils.createSchema(schemaName, this)
        }

        return schemaName
    }

    companion object {
        val logger = KotlinLogging.logger {}
    }
}
