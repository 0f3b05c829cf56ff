package ai.garrovio.backend.db.common.sqlBuilder

// Orders auto-increment columns before the others.
class TablePrimaryKeySpecialInlinedCompareByClosure : Comparator<Column> {
	override fun compare(a: Column, b: Column): Int {
		return (!a.columnType.isAutoInc).compareTo(!b.columnType.isAutoInc)
	}
}
