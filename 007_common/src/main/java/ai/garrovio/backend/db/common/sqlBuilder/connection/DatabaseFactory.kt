/*
 * Builds Database objects on pooled HikariCP data sources, keeping one pool per url, user and
 * password so that repeated connect calls share it. connect resolves a driver class from the URL
 * prefix. createHikariDataSource then fetches or builds the pool under a lock, and replaces a
 * cached pool that is no longer running or is closed. configureHikariDataSource sets pool size,
 * timeouts and isolation level from the URL and the dialect name.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.DatabaseDialect
import ai.garrovio.backend.db.common.sqlBuilder.connection.appdatasource.AppDBDataSource
import ai.garrovio.backend.db.common.sqlBuilder.connection.appdatasource.HikariCPAppDBDataSource
import ai.garrovio.tools.lifetime.Lifetime
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object DatabaseFactory {

    private val logger = KotlinLogging.logger {}
    private const val DEFAULT_ISOLATION_LEVEL_NAME = "TRANSACTION_REPEATABLE_READ"

    private val driverMapping = mutableMapOf(
        "jdbc:h2" to "org.h2.Driver",
        "jdbc:postgresql" to "org.postgresql.Driver",
        "jdbc:pgsql" to "com.impossibl.postgres.jdbc.PGDriver",
        "jdbc:sqlite" to "org.sqlite.JDBC",
        "jdbc:sqlserver" to "com.microsoft.sqlserver.jdbc.SQLServerDriver",
        "jdbc:snowflake" to "net.snowflake.client.jdbc.SnowflakeDriver",
        "jdbc:bigquery" to "com.simba.googlebigquery.jdbc.Driver"
    )

    /**
     * Throws IllegalStateException when no prefix matches, while connect's default driver argument
     * is evaluated and before any pool exists.
     */
    private fun getDriver(url: String) : String = driverMapping.entries.find { url.startsWith(it.key) }?.value
        ?: error("Database driver not found for $url")


    /**
     * Shared by all callers, and every access goes through dataSourceMapLock.
     */
    private val dataSourceMap = mutableMapOf<String, AppDBDataSource>()
    private val dataSourceMapLock = ReentrantLock()

    @Suppress("detekt.LongParameterList")
    fun connect(
        lifetime: Lifetime,
        dialect: DatabaseDialect,
        url: String,
        driver: String = getDriver(url),
        user: String = "",
        password: String = "",
        isEmbedded: Boolean = false,
        setupConnection: (Connection) -> Unit = {},
    ): Database = Database(dialect, isEmbedded, setupConnection, createHikariDataSource(url, user, password, driver, dialect))

    private fun createHikariDataSource(
        url: String,
        user: String,
        password: String,
        driver: String,
        dialect: DatabaseDialect,
    ): AppDBDataSource {
        // Two calls that differ only in password get separate pools.
        val key = "$url:$user:$password"
        var ds = dataSourceMapLock.withLock {
            dataSourceMap.getOrPut(key) { configureHikariDataSource(driver, user, password, url, dialect) }
        }
        // A shut-down pool is never reused; a fresh one is built and stored under the same key,
        // overwriting the old entry.
        if (!ds.isRunning || ds.isClosed) {
            logger.debug { "DataSource(${ds.poolName}) was closed, but we have to create a new connection, recreate DataSource" }
            ds = configureHikariDataSource(driver, user, password, url, dialect)
            dataSourceMapLock.withLock { dataSourceMap[key] = ds }
        }
        return ds
    }

    private fun configureHikariDataSource(
        driver: String,
        user: String,
        password: String,
        url: String,
        dialect: DatabaseDialect,
    ): AppDBDataSource {
        logger.debug { "Create Hikari DataSource: $url" }
        // Embedded here means the URL contains "localhost", whatever isEmbedded flag was passed to
        // connect; such URLs get 32 connections and a 5 s connection timeout instead of 16 and 10
        // minutes.
        val isEmbedded = url.contains("localhost")
        // Dialect "snowflake" keeps one idle connection, and every other dialect keeps three.
        val minIdleConnectionCount = if (dialect.name == "snowflake") 1 else 3
        val config = HikariConfig().apply {
            maximumPoolSize = if (isEmbedded) 32 else 16
            minimumIdle = minIdleConnectionCount
            idleTimeout = 1.minutes.inWholeMilliseconds
            connectionTimeout = if (isEmbedded) 5.seconds.inWholeMilliseconds else 10.minutes.inWholeMilliseconds
            addDataSourceProperty("socketTimeout", "0")
            driverClassName = driver
            isAutoCommit = true
            username = user
            this.password = password
            jdbcUrl = url
            maxLifetime = 10.minutes.inWholeMilliseconds
            transactionIsolation = getDefaultIsolationLevelName(dialect.name)
            connectionTestQuery = "SELECT 1"
        }
        // If HikariDataSource construction fails, the error is logged and rethrown unchanged, so
        // getOrPut stores nothing for that key.
        return try {
            HikariCPAppDBDataSource(HikariDataSource(config))
        } catch (e: Exception) {
            logger.error { "Error creating Hikari DataSource for $url: ${e.message}" }
            throw e
        }
    }

    /**
     * Returns java.sql.Connection constant names as HikariCP expects; e.g. "sqlite" gives
     * TRANSACTION_SERIALIZABLE, and an unlisted name such as "sqlserver" falls back to
     * TRANSACTION_REPEATABLE_READ.
     */
    private fun getDefaultIsolationLevelName(dialectName: String): String =
        when (dialectName) {
            "postgresql" -> "TRANSACTION_READ_COMMITTED"
            "sqlite" -> "TRANSACTION_SERIALIZABLE"
            "snowflake" -> "TRANSACTION_READ_COMMITTED"
            "h2" -> "TRANSACTION_REPEATABLE_READ"
            "pgsql" -> "TRANSACTION_READ_COMMITTED"
            else -> DEFAULT_ISOLATION_LEVEL_NAME
        }
}
