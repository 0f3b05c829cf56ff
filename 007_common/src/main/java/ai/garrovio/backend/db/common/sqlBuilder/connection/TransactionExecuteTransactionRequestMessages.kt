/*
 * Holds the log texts for one attempt of a transaction, and the suspend body that runs the
 * attempt. Each message class keeps only the values it prints, and it builds its string only when
 * it is invoked. The body runs the statement with the transaction as its receiver, then commits
 * only once the statement has returned.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import kotlinx.coroutines.CoroutineScope
import java.sql.SQLException

/** The log messages of one attempt of a transaction ([executeTransactionRequest]). */
internal class TransactionExecuteTransactionRequestClosure2(private val name: String) : () -> Any {
    override fun invoke(): Any = "Executable database was closed. Can't execute SQLTransaction($name)"
}

internal class TransactionExecuteTransactionRequestClosure3(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) start, repetitions: $repetitions"
}

internal class TransactionExecuteTransactionRequestClosure4(private val name: String, private val e: SQLException) : () -> Any {
    /**
     * A null exception message is printed as the text null.
     */
    override fun invoke(): Any = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}

internal class TransactionExecuteTransactionRequestClosure5(private val name: String, private val e: SQLException) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, retry: ${e.message}"
}

internal class TransactionExecuteTransactionRequestClosure6(private val name: String, private val e: Exception) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}

internal class TransactionExecuteTransactionRequestClosure7(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}

internal class TransactionExecuteTransactionRequestClosure8(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}

/** The body of one attempt of a transaction: runs [statement] in [transaction], then commits. */
internal class TransactionTransactionInvokeSuspendInlinedExecuteTransactionRequestClosure2x1(
    private val statement: suspend Transaction.() -> Any?,
    private val transaction: Transaction,
    private val name: String,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // If the statement throws, the commit below is skipped, and the exception leaves invoke
        // unhandled.
        val result = transaction.statement()
        transaction.commit()
        logger.debug { "SQLTransaction($name) finished" }
        // The statement's value is returned as it is, null included, after the commit and the
        // debug log.
        return result
    }
}
