/*
 * Produces the same close-statements message text as its 1x11 counterpart, using the given name.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

class DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure1x13(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
