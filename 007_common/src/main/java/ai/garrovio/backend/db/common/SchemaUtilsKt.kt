/*
 * Brings the schema in line with the given Exposed tables in the current transaction, in three
 * committed passes: create missing tables, add missing columns, then apply remaining consistency
 * changes.
 */
package ai.garrovio.backend.db.common

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager

fun createMissingTablesAndColumns(vararg tables: Table, inBatch: Boolean = true) {
    val tx = TransactionManager.current()
    // Caches are reset before and after, so statements are built from the live schema and later
    // reads see the changes.
    tx.db.dialectMetadata.resetCaches()

    val createStatements = SchemaUtils.createStatements(*tables)
    tx.execStatements(inBatch, createStatements)
    tx.commit()

    // Add missing columns.
    val alterStatements = SchemaUtils.addMissingColumnsStatements(*tables, withLogs = false)
    tx.execStatements(inBatch, alterStatements)
    tx.commit()

    // Modify existing tables, skipping statements already executed above.
    val executedStatements = createStatements + alterStatements
    // The filter keeps a statement already run above from running twice.
    val modifyTablesStatements = SchemaUtils.checkMappingConsistence(*tables, withLogs = false)
        .filterNot { it in executedStatements }
    tx.execStatements(inBatch, modifyTablesStatements)
    tx.commit()

    tx.db.dialectMetadata.resetCaches()
}

/**
 * Runs the statements as one batch or one at a time, in list order.
 */
private fun JdbcTransaction.execStatements(inBatch: Boolean, statements: List<String>) {
    if (inBatch) {
        execInBatch(statements)
    } else {
        statements.forEach(::exec)
    }
}
