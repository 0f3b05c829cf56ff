/*
 * Builds the warning text for a transaction skipped because its database is closed.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableSizeInlinedTransactionDefaultClosure1x1(
    private val name: String
) : () -> Any {
    override fun invoke() = "Executable database was closed. Can't execute SQLTransaction($name)"
}
