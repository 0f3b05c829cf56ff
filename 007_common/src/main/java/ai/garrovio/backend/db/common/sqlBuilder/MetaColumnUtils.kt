/*
 * Adds the meta column values from MetaColumnUtils.defaultValues ahead of other output, and
 * filters a column set by auto-increment, meta column names or SYSTEM_ROW_ID.
 */
package ai.garrovio.backend.db.common.sqlBuilder

fun QueryBuilder.addDefaultMetaValues(
		removedRowFlag: Expression? = null
) =
		MetaColumnUtils.defaultValues(removedRowFlag).forEach { +it; +", " }

fun ColumnSet.addMetaAndSelect(
		columns: List<Expression>,
		removedRowFlag: Expression? = null,
		whereBuilder: Op? = null
): Query =
		slice(MetaColumnUtils.defaultValues(removedRowFlag).plus(columns)).select(whereBuilder)

fun isMeta(columnName: String): Boolean =
		columnName in MetaColumnUtils.metaColumnsNames

/**
 * Columns without auto-increment and meta columns, and without SYSTEM_ROW_ID when [filterSystemRowId] is set.
 */
fun ColumnSet.filterOutIdMetaColumns(filterSystemRowId: Boolean = false): List<Column> =
		this.columns.filter {
			val isSystemRowIdFiltered = filterSystemRowId && it.physicalName == "SYSTEM_ROW_ID"
			!it.columnType.isAutoInc && !isMeta(it.physicalName) && !isSystemRowIdFiltered
		}

fun ColumnSet.filterOutIdColumns(): List<Column> =
		this.columns.filter { !it.columnType.isAutoInc }
