/*
 * Adapts a HikariCP pool to AppDBDataSource, forwarding every property and call unchanged to the
 * wrapped HikariDataSource.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection.appdatasource

import com.zaxxer.hikari.HikariDataSource

import java.sql.Connection

class HikariCPAppDBDataSource(
    private val dataSource: HikariDataSource
) : AppDBDataSource {
    override val isClosed: Boolean get() = dataSource.isClosed
    override val isRunning: Boolean get() = dataSource.isRunning
    override val poolName: String get() = dataSource.poolName
    /**
     * Each read borrows a separate connection from the pool, which the caller returns by closing
     * it.
     */
    override val connection: Connection get() = dataSource.connection

    override fun evictConnection(connection: Connection) {
        dataSource.evictConnection(connection)
    }

    override fun close() {
        // Shuts down the whole pool rather than a single connection.
        dataSource.close()
    }

}
