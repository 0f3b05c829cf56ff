/*
 * Manages the PostgreSQL database that holds Garrovio's data. On construction it connects to the
 * postgres database and issues CREATE DATABASE for a derived name owned by the configured user. It
 * then connects db to that database, with setupPostgresUdfs as connection setup.
 * doDropTableInternal empties everything by recreating the public schema.
 */
package ai.garrovio.backend.db.postgresql.repository

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.GarrovioDB
import ai.garrovio.backend.db.postgresql.setupPostgresUdfs
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.statements.api.ExposedConnection
import org.postgresql.util.PSQLException

class PostgreSQLGarrovioDB(
	lifetime: Lifetime,
	connectorMeta: ConnectorMeta,
	override val expressionCompiler: ExpressionCompiler
) : GarrovioDB {

	private companion object {
		val logger: KLogger = KotlinLogging.logger {  }

		/**
		 * Doubles any embedded quotes, so a"b becomes "a""b". This lets a name be formatted into
		 * CREATE DATABASE, which cannot take bound parameters.
		 */
		private fun quoteIdentifier(name: String): String =
			"\"" + name.replace("\"", "\"\"") + "\""
	}

	fun createTablesOrUpdate() {
	}

	override fun doDropTableInternal() {
		logger.warn { "Dropping Garrovio Tables DB" }

		val connection = db.connector.invoke().connection as Connection
		try {
			val stat = connection.createStatement()
			// CASCADE removes every object in the schema, and the following statements recreate
			// the schema and its grant.
			stat.execute("DROP SCHEMA public CASCADE;")
			stat.execute("CREATE SCHEMA public;")
			stat.execute("GRANT ALL ON SCHEMA public TO postgres;")
			stat.close()
		} catch (e: Exception) {
			logger.error(e) { "doDropTableInternal" }
		}
	}

	override fun manualDrop() {
	}

	override val db: Database

	init {
		val setupDb = Database.connect(
			connectorMeta.postgresDelegate.connectionUrl("postgres"),
			user = connectorMeta.username,
			password = connectorMeta.password,
			setupConnection = {}
		)

		// A null dbName gives garrovio, while sales gives sales_garrovio.
		val dbName = connectorMeta.dbName?.let { "${it}_garrovio" } ?: "garrovio"

		((setupDb.connector.invoke() as ExposedConnection<*>).connection as Connection).use {
			val q = it.prepareStatement(
				"CREATE DATABASE %s OWNER %s ENCODING = 'utf8'".format(
					quoteIdentifier(dbName),
					quoteIdentifier(connectorMeta.username)
				)
			)

			// A failure only gets logged at debug level. Construction still continues to the final
			// connect.
			try {
				q.execute()
			} catch (t: PSQLException) {
				/** 42P04: the database already exists */
				if (t.sqlState != "42P04") {
					logger.debug(t) { "Create GarrovioDB" }
				} else {
					logger.debug { t.message }
				}
			}
		}

		db = Database.connect(
			connectorMeta.postgresDelegate.connectionUrl(dbName),
			user = connectorMeta.username,
			password = connectorMeta.password,
			setupConnection = ::setupPostgresUdfs
		)
	}

}
