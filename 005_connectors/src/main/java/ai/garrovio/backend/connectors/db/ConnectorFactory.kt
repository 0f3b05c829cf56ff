/*
 * Turns connector metadata into a live Connector for Postgres or Snowflake. createConnection takes
 * the expression compiler registered for the type and passes it to the builder for that engine.
 * Each builder opens a database through DatabaseFactory with the engine's dialect, URL,
 * credentials and setup hook, and registers closing that database on the given lifetime. It then
 * wraps the database in the engine's connector class.
 */
package ai.garrovio.backend.connectors.db

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.connectors.ConnectorImpl
import ai.garrovio.backend.db.common.sqlBuilder.connection.DatabaseFactory
import ai.garrovio.backend.db.postgresql.PostgreSQLDialect
import ai.garrovio.backend.db.postgresql.setupPostgresUdfs
import ai.garrovio.backend.db.snowflake.SnowflakeConnectorImpl
import ai.garrovio.backend.db.snowflake.SnowflakeDialect
import ai.garrovio.backend.db.snowflake.snowflakeConnectionSetup
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType

/**
 * Compilers are looked up on every call, so a missing entry fails with IllegalArgumentException
 * only when a connector of that type is requested; an unsupported type fails with
 * IllegalStateException instead.
 */
class ConnectorFactory(private val expressionCompilers: Map<ConnectorType, ExpressionCompiler>) {

    fun createConnection(lifetime: Lifetime, connectorMeta: ConnectorMeta): Connector =
        when (connectorMeta.type) {
            ConnectorType.Postgres ->
                createPostgres(
                    lifetime,
                    connectorMeta,
                    requireNotNull(expressionCompilers[ConnectorType.Postgres]) {
                        "Expression compiler for POSTGRES is required"
                    }
                )
            ConnectorType.Snowflake ->
                createSnowflake(
                    lifetime,
                    connectorMeta,
                    requireNotNull(expressionCompilers[ConnectorType.Snowflake]) {
                        "Expression compiler for SNOWFLAKE is required"
                    }
                )
            else -> error("ConnectorType cannot be ${connectorMeta.type.name} here.")
        }

    /**
     * The lambda is invoked at once inside let, so connecting happens eagerly during this call,
     * and setupPostgresUdfs is passed as the setupConnection hook.
     */
    private fun createPostgres(lifetime: Lifetime, connectorMeta: ConnectorMeta, expressionCompiler: ExpressionCompiler): Connector =
        { DatabaseFactory
            .connect(
                lifetime,
                dialect = PostgreSQLDialect,
                url = connectorMeta.postgresDelegate.connectionUrl(),
                user = connectorMeta.username,
                password = connectorMeta.password,
                setupConnection = ::setupPostgresUdfs
            ).also { db ->
                lifetime.onTerminationIfAlive { db.close() }
            }
        }.let { ConnectorImpl(it(), connectorMeta, expressionCompiler) }

    /**
     * Same steps as createPostgres, except the setup hook also receives the connector metadata and
     * the result is a SnowflakeConnectorImpl.
     */
    private fun createSnowflake(lifetime: Lifetime, connectorMeta: ConnectorMeta, expressionCompiler: ExpressionCompiler): Connector =
        { DatabaseFactory
            .connect(
                lifetime,
                dialect = SnowflakeDialect,
                url = connectorMeta.snowflakeDelegate.connectionUrl(),
                user = connectorMeta.username,
                password = connectorMeta.password,
                setupConnection = { connectionSetup -> snowflakeConnectionSetup(connectorMeta, connectionSetup) }
            ).also { db ->
                lifetime.onTerminationIfAlive { db.close() }
            }
        }.let { SnowflakeConnectorImpl(it(), connectorMeta, expressionCompiler) }
}
