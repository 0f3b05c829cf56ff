/*
 * Holds a value to write to a column, with a flag saying whether to overwrite.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression

data class ColumnValue(
        val physicalColumn: Column?,
        val value: Expression,
        val overwrite: Boolean
) {
    /**
     * True when no physical column exists yet.
     */
    val isNew = physicalColumn == null
}
