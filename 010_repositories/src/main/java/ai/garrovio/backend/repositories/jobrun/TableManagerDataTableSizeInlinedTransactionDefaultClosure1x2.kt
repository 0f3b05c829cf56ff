/*
 * Builds the debug text marking a transaction's start, with its current repetition count.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableSizeInlinedTransactionDefaultClosure1x2(
    private val name: String,
    private val repetitions: Int
) : () -> Any {
    override fun invoke() = "SQLTransaction($name) start, repetitions: $repetitions"
}
