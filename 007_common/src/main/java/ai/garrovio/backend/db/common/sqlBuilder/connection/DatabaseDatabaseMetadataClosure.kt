/*
 * Supplies a connection by casting the stored receiver to Database and calling fetchMetaConnection
 * on every invocation.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import java.sql.Connection

/** Bound reference to [Database.fetchMetaConnection]. */
internal class DatabaseDatabaseMetadataClosure(private val receiver: Any?) : () -> Connection {
    override fun invoke(): Connection = (receiver as Database).fetchMetaConnection()
}
