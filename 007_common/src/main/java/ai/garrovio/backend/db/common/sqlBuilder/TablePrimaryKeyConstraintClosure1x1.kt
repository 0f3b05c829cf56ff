/*
 * Function object mapping a column to the string that database.identity returns for it.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

internal class TablePrimaryKeyConstraintClosure1x1(private val database: Database) : (Column) -> String {
	override fun invoke(column: Column) = database.identity(column)
}
