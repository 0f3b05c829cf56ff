/*
 * Lists the schema names of one catalog inside an already open transaction, as a suspending
 * function whose coroutine scope argument is unused. It joins the shared schema filters with a
 * catalog match, binds dbName, collects every schema_name row, then commits and logs that it
 * finished.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import kotlinx.coroutines.CoroutineScope

class PostgresMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String,
    private val dbName: String
) :
    suspend (CoroutineScope) -> List<String>
{
    override suspend fun invoke(p1: CoroutineScope): List<String> {
        // Binding dbName at parameter index 1 assumes the shared conditions bring no ?
        // placeholders of their own.
        val schemaConditions = PostgresMetaFetcher.displayedSchemaConditions + "schemata.catalog_name = ?"
        val statement = transaction.connection.prepareStatement(
            "SELECT schemata.schema_name FROM information_schema.schemata WHERE " +
                    schemaConditions.joinToString(" AND ") + ";",
            false,
        )
        statement.setString(1, dbName)
        val set = statement.executeQuery()
        val result = ArrayList<String>(128)
        while (set.next()) {
            result.add(set.getString("schema_name"))
        }
        set.close()
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return result
    }
}
