/*
 * Builds, on each invoke, a message that the named transaction is closing its statements.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

class DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure1x11(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
