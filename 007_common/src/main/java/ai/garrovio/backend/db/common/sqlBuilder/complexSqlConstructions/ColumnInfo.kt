/*
 * Pairs a logical name with the physical column it refers to.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Column

data class ColumnInfo(val logicalName: String, val column: Column)
