/*
 * Lists the names of tables and views in one Postgres schema, as a suspend function over an
 * already open transaction. For each requested kind, it queries the matching pg_catalog view
 * filtered by schema and appends each returned name, tagged with the kind. The transaction is
 * committed once, after all kinds are read.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.DatabaseUnitName
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import kotlinx.coroutines.CoroutineScope

class PostgresMetaFetcherFetchUnitNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String, // transaction code name
    private val units: List<TableType>,
    private val schemaName: String,
) : suspend (CoroutineScope) -> List<DatabaseUnitName> {

    override suspend fun invoke(scope: CoroutineScope): List<DatabaseUnitName> {

        val databaseUnitNames: MutableList<DatabaseUnitName> = mutableListOf()

        for (unitType in units) {
            // Maps each kind to its catalog view and name column; for example, VIEW reads viewname
            // from pg_views.
            val (unitName, fieldName) = when (unitType) {
                TableType.TABLE -> "pg_tables" to "tablename"
                TableType.VIEW -> "pg_views" to "viewname"
            }
            val statement = transaction.connection.prepareStatement(
                "SELECT $fieldName FROM pg_catalog.$unitName WHERE schemaname = ?;", false
            )
            statement.setString(1, schemaName)
            val resultSet = statement.executeQuery()

            val unitNames = ArrayList<DatabaseUnitName>(128)
            while (resultSet.next()) {
                unitNames.add(DatabaseUnitName(resultSet.getString(fieldName), unitType.name))
            }
            resultSet.close()
            databaseUnitNames.addAll(unitNames)
        }

        // Runs only after every kind has been read; a repeated kind is queried again and its names
        // are added twice.
        transaction.commit()

        logger.debug { "SQLTransaction($name) finished" }
        return databaseUnitNames
    }
}
