/*
 * Supplies on demand a start message with the transaction's name and its repetitions count.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableExistsInlinedTransactionDefaultClosure1x2(
    private val name: String,
    private val repetitions: Int
) : Function0<Any> {
    override fun invoke(): Any {
        return "SQLTransaction(${this.name}) start, repetitions: ${this.repetitions}"
    }
}
