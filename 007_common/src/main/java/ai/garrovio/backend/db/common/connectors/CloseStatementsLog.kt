/*
 * Message supplier for closing only statements when an outer transaction exists.
 */
package ai.garrovio.backend.db.common.connectors

class CloseStatementsLog(private val name: String) : () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name): close statements"
    }
}
