/*
 * Message supplier for closing a transaction's statements and connection together.
 */
package ai.garrovio.backend.db.common.connectors

class CloseAllLog(private val name: String) : () -> Any? {
    override fun invoke(): Any? {
        return "SQLTransaction($name): close statements and connection"
    }
}
