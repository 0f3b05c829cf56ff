/*
 * Builds the debug text logged before a transaction's statements and connection are closed.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableSizeInlinedTransactionDefaultClosure1x6(
    private val name: String
) : () -> Any {
    override fun invoke() = "SQLTransaction($name): close statements and connection"
}
