/*
 * Fills one template-table batch-insert row from a map entry, keyed by template id.
 */
package ai.garrovio.backend.db.postgresql.repository

import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
import ai.garrovio.backend.db.common.sqlBuilder.statements.BatchInsertStatement

internal object PostgreSQLUserTablesDBCreateTablesOrUpdateClosure3x1 : (BatchInsertStatement, Map.Entry<String, List<String>>) -> Unit {
    override fun invoke(batchInsert: BatchInsertStatement, entry: Map.Entry<String, List<String>>) {
        val (key, value) = entry
        batchInsert[DTFormatTemplateTable.templateId] = key
        // Only the list's first element is stored, and an empty list makes first() throw
        // NoSuchElementException.
        batchInsert[DTFormatTemplateTable.realTemplate] = value.first()
    }
}
