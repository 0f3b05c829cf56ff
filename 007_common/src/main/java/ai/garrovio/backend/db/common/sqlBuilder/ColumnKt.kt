/*
 * Orders columns by their table's path first, then by physical name.
 */
package ai.garrovio.backend.db.common.sqlBuilder

internal val comparator: Comparator<Column> = compareBy({ it.table.tablePath }, { it.physicalName })
