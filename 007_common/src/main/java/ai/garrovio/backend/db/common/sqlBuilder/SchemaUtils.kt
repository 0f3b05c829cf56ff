package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.statements.BatchInsertStatement
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertSelectStatement
import ai.garrovio.backend.db.common.sqlBuilder.statements.SnowflakeBatchInsertStatement
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.IntResult
import io.github.oshai.kotlinlogging.KotlinLogging

/** Creates and drops tables and schemas. */
object SchemaUtils {
    private val logger = KotlinLogging.logger {}

    /**
     * Creates the [tables] that are missing and adds the columns missing from the others.
     * [unlogged] tables are created without write-ahead log, as the dialect's special tables.
     */
    fun createMissingTablesAndColumns(
        transaction: Transaction,
        vararg tables: Table,
        inBatch: Boolean = false,
        withLogs: Boolean = true,
        unlogged: Boolean = false,
    ) {
        val db = transaction.db
        val statements = tables.flatMap { table ->
            if (!table.exists(db)) {
                table.createStatement(db).map {
                    if (unlogged) it.replaceFirst("CREATE TABLE", "CREATE ${db.dialect.namespace.special_table} TABLE") else it
                }
            } else if (db.supportsAlterTableWithAddColumn) {
                val existing = db.metadata { columnNames(table) }
                table.columns.filter { it.physicalName !in existing }.flatMap { it.createStatement(db) }
            } else {
                emptyList()
            }
        }
        if (withLogs && statements.isNotEmpty()) logger.info { "Create or update tables: ${statements.joinToString("; ")}" }
        execute(transaction, statements, inBatch)
    }

    /** Drops [tables] (and views), each if it exists. */
    fun drop(tables: List<Table>, transaction: Transaction, inBatch: Boolean = false) {
        execute(transaction, tables.flatMap { it.dropStatement(transaction.db) }, inBatch)
    }

    /** Drops [tables] of [schema] in [catalog], in the database of [connector]. */
    fun dropTables(connector: Connector, transaction: Transaction, catalog: String?, schema: String?, tables: List<DBUnitPath>) {
        connector.setupDatabaseContext(transaction.connection, catalog, schema)
        drop(tables.map { Table(DBUnitPath(it.name, schema, catalog, it.type)) }, transaction, inBatch = true)
    }

    fun createSchema(name: String, transaction: Transaction) {
        val ifNotExists = if (transaction.dialect.supportsIfNotExists) "IF NOT EXISTS " else ""
        transaction.exec("CREATE SCHEMA $ifNotExists${transaction.db.identifierManager.quoteIfPossible(name)}")
    }

    /**
     * The statements that create [table] in [db], as [tableCreationConfig] asks (an unlogged table of the
     * dialect when [TableCreationConfig.unloggedOrTransient], its columns named as users see them when
     * [TableCreationConfig.useLogicalNames]), without running them.
     */
    fun createMissingTablesAndColumnsSQL(db: Database, table: Table, tableCreationConfig: TableCreationConfig): List<String> =
        (if (!tableCreationConfig.useLogicalNames) table else Table(table.dbUnitPath).also { copy ->
            table.columns.forEach { copy.registerColumn(it.logicalName, it.logicalName, it.columnType) }
        }).createStatement(db).map {
            if (tableCreationConfig.unloggedOrTransient) it.replaceFirst("CREATE TABLE", "CREATE ${db.dialect.namespace.special_table} TABLE") else it
        }

    private fun execute(transaction: Transaction, statements: List<String>, inBatch: Boolean) {
        if (inBatch) transaction.execInBatch(statements) else statements.forEach { transaction.exec(it) }
    }
}

/** Whether the table or view is in [db]. */
fun Table.exists(db: Database): Boolean = db.metadata { tableExists(this@exists) }

/**
 * Inserts a row per element of [data] in [transaction], its values set by [body]; returns the number of rows inserted.
 */
fun <T> Table.batchInsert(
    transaction: Transaction,
    data: Iterable<T>,
    ignore: Boolean = false,
    body: BatchInsertStatement.(T) -> Unit,
): Int {
    val db = transaction.db
    val statement = if (db.dialect.name == "snowflake") SnowflakeBatchInsertStatement(db, this, ignore) else BatchInsertStatement(db, this, ignore)
    data.forEach {
        statement.addBatch()
        statement.body(it)
    }
    if (statement.arguments == null) return 0
    return (transaction.exec(statement) as? IntResult)?.value ?: 0
}

/** Inserts the rows of [query] into [table] in [transaction], after setting its time zone by [setupTimezone]. */
fun insert(table: Table, setupTimezone: String?, transaction: Transaction, query: Query): Int {
    setupTimezone?.let { transaction.exec(it) }
    val statement = InsertSelectStatement(table, table.columns.filterNonAutoIncColumns(transaction.db), query)
    return (transaction.exec(statement) as? IntResult)?.value ?: 0
}
