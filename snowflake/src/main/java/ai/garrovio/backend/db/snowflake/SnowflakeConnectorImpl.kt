package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ConnectorImpl
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.JdbcConnection
import ai.garrovio.types.connectors.ConnectorMeta
import java.sql.Connection

/** A Snowflake connector: queries run in the database and schema the connection is told to use. */
open class SnowflakeConnectorImpl(
    db: Database,
    connectorMeta: ConnectorMeta,
    expressionCompiler: ExpressionCompiler,
) : ConnectorImpl(db, connectorMeta, expressionCompiler) {

    /** `USE DATABASE catalog`, then `USE SCHEMA schema`, for those given. */
    override fun setupDatabaseContext(connection: JdbcConnection, catalog: String?, schema: String?) {
        connection.createStatement().use { statement ->
            catalog?.takeIf { it.isNotEmpty() }?.let { statement.execute("USE DATABASE ${quoteIdentifier(it)}") }
            schema?.takeIf { it.isNotEmpty() }?.let { statement.execute("USE SCHEMA ${quoteIdentifier(it)}") }
        }
    }

    override fun setupUdfs(connection: Connection, schemaName: String, catalogName: String?) {
        createSnowflakeUdfs(connection, schemaName, catalogName)
    }
}
