/*
 * Exports a file destination node's table to a local file inside its own transaction, which is
 * nested in the outer transaction when one is given, and returns the result as a pair. On success
 * the pair holds the file and no error. When a SQL failure is not ignored it holds no file and the
 * SQLException. When the database is closed or an error is ignored it holds two nulls. Other
 * exceptions that are not ignored propagate. Every path that opens the transaction closes it once
 * through the local closeTransaction helper, which logs a message chosen by the outcome.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.dataflow.processing.common.TypedDataFile
import ai.garrovio.backend.dataflow.processing.common.exportNodeToLocalFile
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts

import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Exports a design node to a local file within a single SQL transaction.
 */
class DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val exporter: DataSourceExporter,
    private val node: DeclaredFileDestinationNode,
    private val nodeTable: Table,
) : suspend (CoroutineScope) -> Pair<TypedDataFile?, Exception?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<TypedDataFile?, Exception?> {
        // The non-null assertion throws if no repetition count has been stored; the count only
        // feeds the debug log.
        val repetitionCount = repetitions.get()!!
        // A closed database returns before any transaction is opened, so there is nothing to close
        // on this path.
        if (db.isClosed) {
            logger.warn(DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }
        logger.debug(DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x2(name, repetitionCount))
        val transaction: Transaction = db.newTransaction(
            name,
            readOnly,
            outerTransaction
        )
        // Inside an outer transaction only the statements are closed, the connection stays open
        fun Transaction.closeTransaction(
            closingAll: () -> Any,
            closingStatements: () -> Any
        )= if (outerTransaction == null) {
            // The messages are passed to the logger as lambdas rather than built strings; without
            // an outer transaction this call owns the connection and releases it.
            logger.debug(closingAll)
            closeStatementsAndConnection()
        }
        else {
            logger.debug(closingStatements)
            closeStatements()
        }

        var outcome: Pair<TypedDataFile?, Exception?>
        // Each branch below assigns both message suppliers, so the single close call after the try
        // blocks logs what happened.
        var closingAll: () -> Any
        var closingStatements: () -> Any
        try {
            try {
                // The commit runs inside the timeout block, so a slow commit counts against the
                // same limit. On expiry withTimeout throws a cancellation exception, which is not
                // an SQLException and so reaches the generic Exception branch.
                val exported = withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
                    val file = exporter.exportNodeToLocalFile(
                        transaction,
                        node.headersAsFirstRow,
                        nodeTable
                    )
                    transaction.commit()
                    logger.debug(DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x3x1(name))
                    file
                }
                outcome = Pair(exported, null)
                closingAll = {"SQLTransaction($name): close statements and connection"}
                closingStatements = {"SQLTransaction($name): close statements"}
            } catch (ex: SQLException) {
                if (ignoreErrors) {
                    outcome = Pair(null, null)
                    closingAll = {"SQLTransaction($name): close statements and connection"}
                    closingStatements = {"SQLTransaction($name): close statements"}
                }
                else {
                    // A batch update cause is logged at info and other SQL errors at warn. Either
                    // way the exception is returned, not thrown, leaving any retry to the caller.
                    if (ex.cause is BatchUpdateException) {
                        logger.info(ex) { "SQLTransaction($name) failed, can't execute SQL statement failed: ${ex.message}" }
                    }
                    else {
                        logger.warn(ex) { "SQLTransaction($name) failed, retry: ${ex.message}" }
                    }
                    outcome = Pair(null, ex)
                    closingAll = DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x10(name)
                    closingStatements = DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x11(name)
                }
            } catch (ex: Exception) {
                if (!ignoreErrors) {
                    logger.error(ex, DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x14(name, ex))
                    // Rethrowing skips the normal close below; the outer Throwable handler closes
                    // the transaction before the exception leaves.
                    throw ex
                }
                outcome = Pair(null, null)
                closingAll = DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x12(name)
                closingStatements = DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x13(name)
            }
        } catch (throwable: Throwable) {
            // This also catches anything thrown from the inner catch blocks, so the transaction is
            // released before propagation.
            transaction.closeTransaction(
                DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x15(name),
                DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x16(name)
            )
            throw throwable
        }
        // Only outcomes that are returned reach this point, each with the messages picked by its
        // branch.
        transaction.closeTransaction(
            closingAll,
            closingStatements
        )
        return outcome
    }
}
