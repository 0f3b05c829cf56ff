/*
 * Runs three Snowflake SHOW TERSE queries on the transaction's connection and stores their rows in
 * the caller's atomic references: databases, warehouses, then every schema in the account. The
 * results reach the caller only through those references; the coroutine scope argument is never
 * used. Each result set is read to its end and closed before the next query starts. Commit and the
 * debug log run only after all three queries succeed, so a query that throws leaves the later
 * references unset and skips the commit.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.types.connectors.DatabaseMeta
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

class SnowflakeMetaFetcherTestConnectionInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val dbs: AtomicReference<List<DatabaseMeta>?>,
    private val warehouses: AtomicReference<List<String>?>,
    private val schemas: AtomicReference<List<String>?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transaction.connection.createStatement().executeQuery("""
                                        SHOW TERSE DATABASES;
                                    """.trimIndent()).let { set ->
            dbs.set(
                generateSequence {
                    // generateSequence stops at the first null, and takeIf turns a false next()
                    // into null, so the sequence ends after the last row. The flag is true for any
                    // kind other than "STANDARD".
                    set.takeIf { it.next() }?.run { DatabaseMeta(getString("name"), getString("kind") != "STANDARD") }
                }.toList()
            )
            set.close()
        }

        transaction.connection.createStatement().executeQuery("""
                                        SHOW TERSE WAREHOUSES;
                                    """.trimIndent()).let { set ->
            warehouses.set(
                generateSequence {
                    set.takeIf { it.next() }?.run { getString("name") }
                }.toList()
            )
            set.close()
        }

        transaction.connection.createStatement().executeQuery("""
                                        SHOW TERSE SCHEMAS IN ACCOUNT;
                                    """.trimIndent()).let { set ->
            schemas.set(
                generateSequence {
                    // Qualifies each schema with its database, so database SALES with schema
                    // PUBLIC gives "SALES:PUBLIC".
                    set.takeIf { it.next() }?.run { getString("database_name") + ":" + getString("name") }
                }.toList()
            )
            set.close()
        }

        // Reached only once all three lists are stored.
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
    }
}
