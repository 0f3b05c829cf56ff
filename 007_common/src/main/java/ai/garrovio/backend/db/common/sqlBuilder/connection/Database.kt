/*
 * Wraps a pooled data source for one SQL dialect and hands out JDBC connections for transactions,
 * plus a long-lived metadata connection. It also offers helpers for quoting identifiers and
 * creating tables. Every connection comes from getDataSourceConnection, which makes up to three
 * attempts. getJdbcConnection then runs the setup hook, turns off auto-commit, and applies the
 * read-only flag and isolation level before wrapping the connection. newTransaction either reuses
 * an outer transaction's connection or opens a new one with the isolation level chosen for the
 * dialect. Capability flags are read lazily from databaseMetadata, which is built with this
 * instance during construction.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.DatabaseDialect
import ai.garrovio.backend.db.common.sqlBuilder.Alias
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.appdatasource.AppDBDataSource
import ai.garrovio.backend.db.common.sqlBuilder.fullIdentity
import ai.garrovio.tools.tools.idGenerator
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.SQLTransientConnectionException

/**
 * The setupConnection hook runs only on transaction connections from transactionConnection, not on
 * the metadata connection.
 */
class Database internal constructor(
    val dialect: DatabaseDialect,
    val isEmbedded: Boolean,
    private val setupConnection: Connection.() -> Unit,
    private val dataSource: AppDBDataSource,
) {

    var useNestedTransactions: Boolean = true

    companion object {
        internal val logger = KotlinLogging.logger {}
        /**
         * Fallback isolation for any dialect name that getDefaultIsolationLevel does not list.
         */
        private const val DEFAULT_ISOLATION_LEVEL = Connection.TRANSACTION_REPEATABLE_READ
        /**
         * Attempts run back to back with no delay; after the third failure getDataSourceConnection
         * throws.
         */
        private const val DATASOURCE_CONNECTION_ACQUIRE_ATTEMPTS = 3
    }

    /**
     * Acquired eagerly, so constructing a Database takes one pooled connection and throws
     * IllegalStateException if the pool is closed or all attempts fail.
     */
    private var metaConnection: Connection = getDataSourceConnection("Get DataSourceConnection for Meta Initializer")

    var defaultFetchSize: Int? = null
        private set

    // When false, does not apply the ALTER TABLE .. ADD COLUMN method of adding columns to database tables
    val supportsAlterTableWithAddColumn by lazy(LazyThreadSafetyMode.NONE) {
        // Computed on first read and then cached; NONE mode means the lazy holder takes no lock.
        databaseMetadata.supportsAlterTableWithAddColumn
    }

    val supportsMultipleResultSets by lazy(LazyThreadSafetyMode.NONE) {
        databaseMetadata.supportsMultipleResultSets
    }

    /**
     * Used by escapeTableName and both identity overloads to quote names.
     */
    val identifierManager by lazy(LazyThreadSafetyMode.NONE) {
        databaseMetadata.identifierManager
    }

    /**
     * Store and provide access to common database [DatabaseMetadata] to avoid
     * obtaining the same info from [DatabaseMetaData] many times.
     *
     * Its derived properties, like [supportsAlterTableWithAddColumn] or [identifierManager], are
     * calculated lazily, so their values might not be immediately present.
     */
    var databaseMetadata: DatabaseMetadata = DatabaseMetadata(this, DatabaseDatabaseMetadataClosure(this))

    /**
     * Becomes true after close(), after which getDataSourceConnection refuses to acquire.
     */
    val isClosed: Boolean get() = dataSource.isClosed

    /**
     * Passes the constructor's setup hook, whereas getJdbcConnection defaults to a no-op hook.
     */
    private fun transactionConnection(name: String, transactionIsolation: Int, readOnly: Boolean = false) =
        getJdbcConnection(name, transactionIsolation, readOnly, setupConnection)

    /**
     * Returns the same instance while it stays open. A closed one is evicted and replaced on the
     * next call, not before.
     */
    fun fetchMetaConnection(): Connection {
        if (metaConnection.isClosed) {
            evictConnection(metaConnection, "Evict closed meta connection")
            metaConnection = getDataSourceConnection("Get Data source connection for Meta Re-Initializer")
        }
        return metaConnection
    }

    /**
     * Inline, so body runs with databaseMetadata as receiver and may return non-locally.
     */
    inline fun <T> metadata(body: DatabaseMetadata.() -> T): T = body(databaseMetadata)

    private fun getJdbcConnection(
        name: String,
        transactionIsolation: Int,
        readOnly: Boolean = false,
        setupConnection: Connection.() -> Unit = {}
    ): JdbcConnection {
        logger.debug { "Create a new connection for $name" }
        // The setup hook runs first, so the auto-commit, read-only and isolation settings below
        // override anything it changed.
        return getDataSourceConnection("Get data source connection for JDBC connection").apply {
            setupConnection()
            autoCommit = false
            this.isReadOnly = readOnly
            this.transactionIsolation = transactionIsolation
        }.let { JdbcConnection(this, it) }
    }

    /**
     * A second call does nothing except log a warning.
     */
    fun close() {
        logger.debug { "Close DataSource" }
        if (!dataSource.isClosed) {
            dataSource.close()
        } else {
            logger.warn { "DataSource was already closed" }
        }
    }

    /**
     * Obtains a connection from the DataSource, retrying when the acquired connection is closed
     * or the acquisition fails.
     */
    private fun getDataSourceConnection(reason: String): Connection {
        // The id only tags log lines and the final error, so one acquisition can be traced across
        // attempts.
        val connectionId = idGenerator.generateId()
        logger.debug { "Get DataSource(${dataSource.poolName}) connection: id = $connectionId, reason = $reason" }
        // Fails fast with IllegalStateException before any attempt if the pool is already closed.
        check(!dataSource.isClosed) { "DataSource(${dataSource.poolName}) is closed, can't acquire connection: $connectionId" }
        // Example: attempt 0 gets a closed connection, which is evicted; attempt 1 throws a
        // transient exception; attempt 2 gets an open connection, which is returned. Three nulls
        // fall through to the error below.
        repeat(DATASOURCE_CONNECTION_ACQUIRE_ATTEMPTS) { attempt ->
            val acquired = try {
                when {
                    // Checked again each attempt because the pool may close between attempts; in
                    // that case the remaining attempts also yield null.
                    dataSource.isClosed -> {
                        logger.warn { "DataSource(${dataSource.poolName}) is closed, can't acquire connection: $connectionId" }
                        null
                    }

                    else -> {
                        val connection = dataSource.connection
                        if (connection.isClosed) {
                            logger.warn { "DataSource(${dataSource.poolName}) fetch a closed connection, retry ${attempt + 1}/$DATASOURCE_CONNECTION_ACQUIRE_ATTEMPTS: $connectionId" }
                            evictConnection(connection, "Evict closed data source connection")
                            null
                        } else {
                            connection
                        }
                    }
                }
            } catch (e: SQLTransientConnectionException) {
                // Transient acquisition failure: retry without logging
                null
            } catch (e: Exception) {
                // Other failures are logged and retried rather than rethrown, so the final error
                // carries no cause.
                logger.error(e) { "Error while DataSource(${dataSource.poolName}) connection acquire, retry ${attempt + 1}/$DATASOURCE_CONNECTION_ACQUIRE_ATTEMPTS: $connectionId" }
                null
            }
            if (acquired != null) return acquired
        }
        // Throws IllegalStateException.
        error("Can't acquire DataSource(${dataSource.poolName}) connection: $connectionId")
    }

    /** Starts a new [Transaction]. */
    fun newTransaction(name: String, readOnly: Boolean, outerTransaction: Transaction? = null): Transaction {
        logger.debug { "Start new SQLTransaction($name)" }
        val defaultIsolationLevel = getDefaultIsolationLevel()
        // With an outer transaction its connection is shared and no pooled connection is taken, so
        // readOnly and the isolation level are not applied to it.
        val connection: JdbcConnection = outerTransaction?.connection
            ?: transactionConnection(name, getDefaultIsolationLevel(), readOnly)

        return Transaction(
            name,
            this,
            defaultIsolationLevel,
            outerTransaction,
            connection
        )
    }

    /**
     * Only closed connections are handed to the pool for eviction; open ones are left untouched.
     */
    fun evictConnection(connection: Connection, reason: String) {
        if (connection.isClosed) {
            logger.debug { "Evict closed connection from DataSource(${dataSource.poolName}): $reason" }
            dataSource.evictConnection(connection)
        }
    }

    /**
     * Matches dialect.name exactly; for example "postgresql" gives READ_COMMITTED, while an
     * unlisted name such as "mysql" gives REPEATABLE_READ.
     */
    private fun getDefaultIsolationLevel(): Int = when (dialect.name) {
        "h2" -> Connection.TRANSACTION_REPEATABLE_READ

        "postgresql" -> Connection.TRANSACTION_READ_COMMITTED

        "pgsql" -> Connection.TRANSACTION_READ_COMMITTED

        "sqlite" -> Connection.TRANSACTION_SERIALIZABLE

        "snowflake" -> Connection.TRANSACTION_READ_COMMITTED

        else -> DEFAULT_ISOLATION_LEVEL
    }

    fun escapeTableName(tableName: String): String {
        return identifierManager.quoteTokenIfPossible(tableName)
    }

    /** Returns the name of the specified [table]. */
    fun identity(table: Table): String =
        (table as? Alias)?.let { identifierManager.quoteTokenIfPossible(it.alias) }
            ?: table.nameWithCaseUnchanged(this)

    /**
     * Renders the column's qualified name into a fresh QueryBuilder and returns the accumulated
     * text.
     */
    fun fullIdentity(column: Column): String = QueryBuilder(this, false).also {
        column.fullIdentity(it)
    }.toString()

    /**
     * Picks the logical or physical column name, then quotes it only if the identifier manager
     * allows.
     */
    fun identity(column: Column, useLogicalNames: Boolean = false): String {
        return identifierManager.quoteTokenIfPossible(
            if (useLogicalNames) column.logicalName else column.physicalName
        )
    }

    /**
     * Delegates to the dialect to drop its cached schema information for this database.
     */
    fun prepareToExternalExecution() {
        dialect.resetSchemaCaches(this)
    }

    fun setTimezoneQuery(timeZone: String?): String? {
        return dialect.functionProvider.setTimezone(timeZone)
    }

    fun setTimezone(transaction: Transaction, timeZone: String?) {
        // A null query from the dialect means nothing is executed.
        val query = setTimezoneQuery(timeZone) ?: return

        transaction.exec(query)
    }

    /**
     * Runs inside a transaction named createPhysicalTable and passes the unlogged flag through to
     * SchemaUtils.
     */
    suspend fun createPhysicalTable(table: Table, unlogged: Boolean = false) {
        logger.debug { "Create table ${table.tablePath}" }
        transaction(this, "createPhysicalTable") {
            if (table.exists(db)) {
                logger.warn { "Cannot create. Table ${table.tablePath} already exist." }
                // An existing table is not an error; the block only warns and returns.
                return@transaction
            }
            SchemaUtils.createMissingTablesAndColumns(this, table, unlogged = unlogged)
        }
    }
}
