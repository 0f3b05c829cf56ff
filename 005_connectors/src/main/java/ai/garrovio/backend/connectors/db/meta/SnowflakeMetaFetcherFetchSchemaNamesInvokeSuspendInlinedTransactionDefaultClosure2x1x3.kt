/*
 * Sets the database context on the transaction's connection, lists that database's schemas with
 * SHOW TERSE SCHEMAS, collects each row's name column, commits, then logs completion.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import kotlinx.coroutines.CoroutineScope

// Reads the schema names of the given database inside the transaction and commits it.
class SnowflakeMetaFetcherFetchSchemaNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String,
    private val connector: Connector,
    private val dbName: String
) : suspend (CoroutineScope) -> List<String> {

    override suspend fun invoke(scope: CoroutineScope): List<String> {

        // The context is set first so the following query runs against dbName on this same
        // connection.
        connector.setupDatabaseContext(
            transaction.connection,
            dbName,
            null
        )

        val set = transaction.connection
            .createStatement()
            .executeQuery(
                "SHOW TERSE SCHEMAS IN \"${dbName.replace("\"", "\"\"")}\""
            )

        // 128 is only the starting capacity; the list grows beyond it.
        val result = ArrayList<String>(128)
        while (set.next())
            result.add(set.getString("name"))

        set.close()
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return result
    }
}
