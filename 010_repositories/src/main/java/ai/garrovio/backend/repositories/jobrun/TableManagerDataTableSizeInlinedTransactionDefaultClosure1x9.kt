/*
 * Builds the failure-and-retry text for a transaction, appending the SQLException's message.
 */
package ai.garrovio.backend.repositories.jobrun

import java.sql.SQLException

class TableManagerDataTableSizeInlinedTransactionDefaultClosure1x9(
    private val name: String,
    private val e: SQLException
) : () -> Any {
    override fun invoke() = "SQLTransaction($name) failed, retry: ${e.message}"
}
