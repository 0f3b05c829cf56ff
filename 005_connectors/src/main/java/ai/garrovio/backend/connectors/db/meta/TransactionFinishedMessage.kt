/*
 * Produces the text "SQLTransaction(name) finished" only when invoked, for deferred logging.
 */
package ai.garrovio.backend.connectors.db.meta

class TransactionFinishedMessage(private val name: String) :
    () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name) finished"
    }
}
