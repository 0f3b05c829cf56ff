/*
 * Supplies log text for a failed SQL statement in the named transaction, including the exception's
 * message.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import java.sql.SQLException

class DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x8(private val name: String, private val e: SQLException) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed, can't execute SQL statement failed: ${e.message}"
}
