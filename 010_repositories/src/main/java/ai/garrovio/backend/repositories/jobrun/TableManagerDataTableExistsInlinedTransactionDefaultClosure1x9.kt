/*
 * Supplies on demand a retry message for a named transaction, carrying the SQLException's message.
 */
package ai.garrovio.backend.repositories.jobrun

import java.sql.SQLException

class TableManagerDataTableExistsInlinedTransactionDefaultClosure1x9(
    private val name: String,
    private val e: SQLException
) : Function0<Any> {
    override fun invoke(): Any {
        // A null SQLException message shows up as the text null.
        return "SQLTransaction(${this.name}) failed, retry: ${this.e.message}"
    }
}
