package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.VarCharColumnType
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.types.graph.expression.FieldTypeUtils

/**
 * Registers the columns of this database unit in [table], typed after the database's name of their type,
 * as text when that name tells no type.
 */
fun DatabaseUnit.registerColumns(table: Table, identifierManager: IdentifierManager) {
    for (column in columns) {
        val type = FieldTypeUtils.guessPrimitiveType(column.dataType)?.let { exprTypeToColumnType(it, true) }
        table.registerColumn(identifierManager.quoteTokenIfPossible(column.name), column.name, type ?: VarCharColumnType.nullable)
    }
}
