/*
 * Builds metadata for one Snowflake table or view inside an already open transaction. It first
 * sets the connection's database and schema context, then creates a table or view record by type.
 * Columns come from SnowflakeMetaFetcher's column query, and the row count comes from a COUNT(*)
 * query. It commits only after both queries finish, then returns the filled record.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.core.api.database.DatabaseTableMeta
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.api.database.DatabaseViewMeta
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import kotlinx.coroutines.CoroutineScope

class SnowflakeMetaFetcherFetchDatabaseMetaInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String,
    private val connector: Connector,
    private val dbName: String,
    private val schema: String,
    private val type: TableType,
    private val unitName: String,
) : suspend (CoroutineScope) -> DatabaseUnit
{
    override suspend fun invoke(scope: CoroutineScope): DatabaseUnit
    {
        connector.setupDatabaseContext(transaction.connection, dbName, schema)
        val unitMeta: DatabaseUnit = when (type)
        {
            TableType.TABLE -> DatabaseTableMeta(unitName, schema, dbName)
            TableType.VIEW -> DatabaseViewMeta(unitName, schema, dbName)
        }

        unitMeta.columns.addAll(
            with(SnowflakeMetaFetcher) { transaction.requestSnowflakeColumnsMetaResult(connector.connectorId, dbName, schema, unitName) }
        )
        // The count follows the list after addAll, so four fetched columns give 4.
        unitMeta.columnsCount = unitMeta.columns.size
        // Fetch rows count; embedded double quotes are doubled to keep each identifier quoted
        val fectRowsNLabelStatement = "SELECT COUNT(*) as ROWS_N FROM \"${dbName.replace("\"", "\"\"")}\".\"${schema.replace("\"", "\"\"")}\".\"${unitName.replace("\"", "\"\"")}\""
            .trimIndent()
        val fetchRowsNResultSet = transaction.connection.createStatement().executeQuery(fectRowsNLabelStatement)
        // The count stays a string from getString and is null when the query returns no row.
        val count = if (fetchRowsNResultSet.next()) {
            fetchRowsNResultSet.getString("ROWS_N")
        } else null
        fetchRowsNResultSet.close()

        // A missing row becomes "0" rather than null.
        unitMeta.rowsCount = count ?: "0"
        // An exception in either query skips this commit and the debug log.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return unitMeta
    }
}
