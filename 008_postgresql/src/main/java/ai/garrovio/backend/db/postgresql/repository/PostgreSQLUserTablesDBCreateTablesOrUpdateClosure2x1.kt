/*
 * Fills one batch-insert row of the format table from a map entry: the key becomes the format id
 * and the value becomes the real format.
 */
package ai.garrovio.backend.db.postgresql.repository

import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.sqlBuilder.statements.BatchInsertStatement

internal object PostgreSQLUserTablesDBCreateTablesOrUpdateClosure2x1 : (BatchInsertStatement, Map.Entry<String, String>) -> Unit {
    override fun invoke(batchInsert: BatchInsertStatement, entry: Map.Entry<String, String>) {
        val (k, value) = entry;
        batchInsert[DTFormatTable.formatId] = k
        batchInsert[DTFormatTable.realFormat] = value
    }
}
