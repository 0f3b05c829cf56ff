/*
 * Supplies on demand a message saying the named transaction cannot run because the database was
 * closed.
 */
package ai.garrovio.backend.repositories.jobrun

class TableManagerDataTableExistsInlinedTransactionDefaultClosure1x1(
    private val name: String
) : Function0<Any> {
    override fun invoke(): Any {
        return "Executable database was closed. Can't execute SQLTransaction(${this.name})"
    }
}
