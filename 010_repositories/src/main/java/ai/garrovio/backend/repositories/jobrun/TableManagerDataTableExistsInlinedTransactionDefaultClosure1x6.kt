/*
 * Supplies on demand a message that the named transaction is closing statements and connection.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableExistsInlinedTransactionDefaultClosure1x6(
    private val name: String
) : Function0<Any> {
    override fun invoke(): Any {
        return "SQLTransaction(${this.name}): close statements and connection"
    }
}
