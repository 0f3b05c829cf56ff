/*
 * Supplies on demand an abort message for a named transaction that hit an unhandled exception.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableExistsInlinedTransactionDefaultClosure1x14(
    private val name: String,
    private val e: Exception
) : Function0<Any> {
    override fun invoke(): Any {
        // A null exception message is rendered as the text null by the string template.
        return "SQLTransaction(${this.name}) failed, can't handle exception, abort: ${this.e.message}"
    }
}
