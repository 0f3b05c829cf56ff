/*
 * Supplies log text announcing a retry of the named transaction after an SQLException, including
 * its message.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import java.sql.SQLException

class DBDesignExecutorLoadRowsToTableBuilderLambdaInlinedTransactionDefaultClosure1x1x9(private val name: String, private val e: SQLException) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed, retry: ${e.message}"
}
