/*
 * Message supplier for closing only statements after an ignored failure.
 */
package ai.garrovio.backend.db.common.connectors

class CloseStatementsAfterIgnoredLog(private val name: String) : () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name): close statements"
    }
}
