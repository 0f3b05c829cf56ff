/*
 * Reads the list of database names over the transaction's connection: it sets up the connector's
 * database context with both options null, runs SHOW TERSE DATABASES, collects each row's name
 * column, then closes the result set, commits and logs a debug line.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope

class SnowflakeMetaFetcherFetchDatabaseNamesInvokeSuspendInlinedTransactionDefaultClosure2x1x3(
    private val transaction: Transaction,
    private val name: String,
    private val connector: Connector
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> {
        this.connector.setupDatabaseContext(
            transaction.connection,
            null,
            null
        )
        val resultSet = transaction.connection.createStatement()
            .executeQuery(
                "SHOW TERSE DATABASES;"
            )
        // The 128 is only the starting capacity, and the list grows past it as needed.
        val result = ArrayList<String>(128)
        while (resultSet.next()) {
            result.add(resultSet.getString("name"))
        }
        resultSet.close()
        // Commit runs only after every row has been read, so an exception while reading skips it.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        return result
    }
}
