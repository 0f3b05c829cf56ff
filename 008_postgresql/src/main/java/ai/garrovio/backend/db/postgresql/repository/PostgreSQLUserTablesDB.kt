/*
 * Opens the PostgreSQL connection for user tables and prepares it. Embedded mode uses the
 * "postgres" database. Otherwise a short-lived connection first creates the connector's own
 * database, and the main connection then targets it. The main connection closes when the given
 * lifetime terminates. Table setup creates the two date-time format tables only when missing and
 * fills them from the dialect. Dropping resets the whole public schema.
 */
package ai.garrovio.backend.db.postgresql.repository

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.DatabaseFactory
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.backend.db.postgresql.PostgreSQLDialect
import ai.garrovio.backend.db.postgresql.setupPostgresUdfs
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import io.github.oshai.kotlinlogging.KotlinLogging
import org.postgresql.util.PSQLException

class PostgreSQLUserTablesDB(
    lifetime: Lifetime,
    isEmbedded: Boolean,
    override val connectorMeta: ConnectorMeta,
    override val expressionCompiler: ExpressionCompiler,
) : ExecutionDB {

    /**
     * Assigned once in init; every override below works through this connection.
     */
    override val db: Database

    init {
        // getExternalDb opens and closes its own connection before this one is made, so both
        // connections never stay open together.
        val dbName = if (isEmbedded) "postgres" else getExternalDb(lifetime)
        db = DatabaseFactory.connect(
            lifetime = lifetime,
            dialect = PostgreSQLDialect,
            url = "${connectorMeta.postgresDelegate.connectionUrl(dbName)}",
            user = connectorMeta.username,
            password = connectorMeta.password,
            isEmbedded = isEmbedded,
            setupConnection = ::setupPostgresUdfs,
        )
        // Ties the connection to the lifetime, so it is closed when the lifetime ends rather than
        // by callers.
        lifetime.onTerminationIfAlive {
            db.close()
        }
    }

    /**
     * Each table is checked and created in its own named transaction. An existing table is left as
     * it is: its rows are not compared or refilled.
     */
    override suspend fun createTablesOrUpdate() {
        if (!DTFormatTable.exists(db)) {
            transaction(db, "CreateDTFormatTable") {
                createDTFormatTable()
            }
        }
        if (!DTFormatTemplateTable.exists(db)) {
            transaction(db, "CreateDTFormatTemplateTable") {
                createDTFormatTemplateTable()
            }
        }
    }

    override val batchSQLExecution = true

    companion object {
        val logger = KotlinLogging.logger {}
    }

    /**
     * Uses the meta connection. Failures are logged and not rethrown, so the caller cannot tell
     * whether the reset happened.
     */
    override fun dropAll() {
        logger.warn { "Dropping User Tables DB" }
        val connection = db.fetchMetaConnection()
        try {
            val stat = connection.createStatement()
            // CASCADE also removes the date-time format tables, so the next createTablesOrUpdate
            // call recreates and refills them.
            stat.execute("DROP SCHEMA public CASCADE;")
            stat.execute("CREATE SCHEMA public;")
            stat.execute("GRANT ALL ON SCHEMA public TO postgres;")
            stat.close()
        } catch (e: Exception) {
            logger.error(e) { "dropAll" }
        }
    }

    override fun manualDrop() {
    }

    private fun getExternalDb(lifetime: Lifetime): String {
        // Connects to the "postgres" database because the target database may not exist yet. The
        // empty setup hook installs nothing on this connection.
        val db = DatabaseFactory.connect(
            lifetime,
            dialect = PostgreSQLDialect,
            url = "${connectorMeta.postgresDelegate.connectionUrl("postgres")}",
            user = connectorMeta.username,
            password = connectorMeta.password,
            setupConnection = {},
        )
        // For example, dbName "sales" gives "sales_garrovio", and a null dbName gives "garrovio".
        val dbName = connectorMeta.dbName?.let { "${it}_" }.orEmpty() + "garrovio"
        // The name is double-quoted, so its case is kept; the connector user becomes the owner.
        db.fetchMetaConnection().use { connection ->
            connection.prepareStatement("CREATE DATABASE \"%s\" OWNER %s ENCODING = 'utf8'".format(dbName, connectorMeta.username))
                .apply {
                    // A PSQLException is swallowed and the name is still returned. Other exception
                    // types propagate out of init.
                    try {
                        execute()
                    } catch (e: PSQLException) {
                        // 42P04: the database already exists
                        if (e.sqlState != "42P04")
                            logger.debug(e) { "Create UsersDB" }
                        else logger.debug { e.message }
                    }
                }
        }
        // Closed before returning, so only the main connection remains.
        db.close()
        return dbName
    }
}

/** Creates the table of the dialect's date-time formats and fills it from the dialect's format map. */
private fun Transaction.createDTFormatTable() {
    // Logging of the schema change follows the embedded flag.
    SchemaUtils.createMissingTablesAndColumns(this, DTFormatTable, withLogs = db.isEmbedded)
    DTFormatTable.batchInsert(
        this,
        data = PostgreSQLDialect.dataTypeProvider.formatMap.entries,
        body = PostgreSQLUserTablesDBCreateTablesOrUpdateClosure2x1,
    )
}

/** Creates the table of the dialect's date-time format templates and fills it from the dialect's template map. */
private fun Transaction.createDTFormatTemplateTable() {
    // Unlike the format table, which passes withLogs, this table passes the embedded flag as
    // inBatch.
    SchemaUtils.createMissingTablesAndColumns(this, DTFormatTemplateTable, inBatch = db.isEmbedded)
    DTFormatTemplateTable.batchInsert(
        this,
        PostgreSQLDialect.dataTypeProvider.formatTemplateMap.entries,
        body = PostgreSQLUserTablesDBCreateTablesOrUpdateClosure3x1,
    )
}
