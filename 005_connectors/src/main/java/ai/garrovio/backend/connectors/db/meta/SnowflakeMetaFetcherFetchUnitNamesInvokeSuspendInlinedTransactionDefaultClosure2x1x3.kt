/*
 * Lists the table and view names of one schema on an already open transaction, and commits only
 * after every query has finished. Each requested type runs its own SHOW TERSE query. The names
 * from all queries are joined in the order of the units list.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.DatabaseUnitName
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import kotlinx.coroutines.CoroutineScope

class SnowflakeMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
	private val transaction: Transaction,
	private val name: String,
	private val connector: Connector,
	private val dbName: String,
	private val schemaName: String,
	private val units: List<TableType>
) : suspend (CoroutineScope) -> List<DatabaseUnitName> {
	override suspend fun invoke(scope: CoroutineScope): List<DatabaseUnitName> {
		// Sets the database and schema on the connection first, so that the queries below run in
		// that context.
		connector.setupDatabaseContext(transaction.connection, dbName, schemaName)
		val result = units.flatMap { unitType ->
			val unit = run {
				when (unitType) {
					TableType.TABLE -> {
						"tables"
					}

					TableType.VIEW -> {
						"views"

					}
				}
			}
			val schema = transaction.db.identifierManager.quoteIfPossible("$dbName.$schemaName")
			val statement1 = transaction.connection.createStatement()
			val resSet = statement1.executeQuery("SHOW TERSE $unit IN SCHEMA $schema")
			val units = mutableListOf<DatabaseUnitName>()
			while (resSet.next()) {
				// Each row's "name" column is paired with the type's enum name, such as TABLE, to
				// give the unit's type.
				val unitName = resSet.getString("name")
				units.add(DatabaseUnitName(unitName, unitType.name))
			}
			resSet.close()
			units
		}
		// An exception from any query propagates out of invoke, so both the commit and the finish
		// log are skipped.
		transaction.commit()
		logger.debug { "SQLTransaction($name) finished" }
		return result
	}
}
