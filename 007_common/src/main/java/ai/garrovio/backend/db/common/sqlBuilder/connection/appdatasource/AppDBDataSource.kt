/*
 * Abstracts a closeable connection pool that hands out connections, reports its state and evicts
 * connections on request.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection.appdatasource

import java.io.Closeable
import java.sql.Connection

interface AppDBDataSource: Closeable {
    val isClosed: Boolean
    val poolName: String
    val connection: Connection
    val isRunning: Boolean
    fun evictConnection(connection: Connection)
}
