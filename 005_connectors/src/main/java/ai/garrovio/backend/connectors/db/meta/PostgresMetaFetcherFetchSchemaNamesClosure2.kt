/*
 * Fetches a database's schema names through the connector's database, rerunning the transaction
 * block until it succeeds or the retry rules give up. Each attempt runs under NonCancellable, so
 * cancelling the caller does not interrupt an attempt or its cleanup. The repetitions reference is
 * shared with the block: the loop increments it after each retryable failure, and the block reads
 * it for its debug log. An exception whose cause is a BatchUpdateException stops the loop at once;
 * other returned exceptions are retried. Exceptions the block throws instead of returning pass
 * straight out, with no retry.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.IgnoreSQLException
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import java.sql.BatchUpdateException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class PostgresMetaFetcherFetchSchemaNamesClosure2(private val connector: Connector, private val dbName: String) : suspend () -> List<String> {

    override suspend operator fun invoke(): List<String> {
        val name = "PostgresFetchSchemaNames"
        val readOnly = true
        val ignoreErrors = false
        val outerTransaction: Transaction? = null
        val db = connector.db

        // Counts the failed attempts so far, starting at zero.
        val repetitions = AtomicReference<Int?>(0)
        var lastException: Exception? = null
        while (true) {
            val (result, exception) = withContext(
                NonCancellable,
                FetchSchemaNamesTransactionBlock(
                    name,
                    repetitions,
                    db,
                    outerTransaction,
                    readOnly,
                    ignoreErrors,
                    dbName,
                ),
            )
            // A null exception means success, or a closed database, in which case the result is
            // null.
            if (exception == null) {
                //successful
                when (result) {
                    null -> {
                        when {
                            //no result and no exception
                            ignoreErrors ->
                                throw IgnoreSQLException("Catch this error in development, no exception or result")
                            else -> return result as List<String>
                        }
                    }
                    else -> {
                        return result
                    }
                }
            } else {
                lastException = exception
                // Example: the first and second failures set the count to 1 and 2 and retry, and
                // the third sets it to 3, which fails the check below, so at most three attempts
                // run.
                when (exception.cause) {
                    is BatchUpdateException -> {
                        //unsuccessful
                        //BatchUpdateException aborts without further retries
                    }
                    else -> {
                        //unsuccessful
                        //fail after 3 repetitions
                        repetitions.set(repetitions.get()!! + 1)
                        if (repetitions.get()!! < 3) {
                            continue
                        }
                    }
                }
            }
            // The message is a function, so the logger builds it only if it writes the entry.
            logger.error(lastException, FetchSchemaNamesRetryMessage(name, repetitions))
            // The last returned exception is kept as the cause, so the original SQL error stays
            // visible to callers.
            throw IllegalStateException("SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort", lastException)
        }
    }

}
