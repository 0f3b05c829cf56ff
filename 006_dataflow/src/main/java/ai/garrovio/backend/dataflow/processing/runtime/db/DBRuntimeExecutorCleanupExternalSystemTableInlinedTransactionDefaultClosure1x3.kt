/*
 * Runs as a suspending transaction body: it prepares the system database context on the
 * transaction's connection, executes each cleanup SQL string in list order, commits, then logs
 * completion.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import kotlinx.coroutines.CoroutineScope

/**
 * Transaction body: sets up the system database context, runs the cleanup statements and commits.
 */
class DBRuntimeExecutorCleanupExternalSystemTableInlinedTransactionDefaultClosure1x3(
  private val transaction: Transaction,
  private val name: String,
  private val connector: Connector,
  private val cleanup: List<String>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs before any statement so the context applies to every cleanup query.
    connector.setupSystemDatabaseContext(transaction.connection)

    cleanup.forEach {
      transaction.connection
                 .prepareStatement(
                   it,
                   false,
                 )
                 .execute()
    }
    // Reached only after every statement ran; an empty list still commits, while an exception from
    // execute skips commit and log.
    transaction.commit()

    logger
      .debug {
        "SQLTransaction($name) finished"
      }
  }
}
