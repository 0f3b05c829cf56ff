/*
 * Builds, on each invoke, a message that the named transaction could not run because the database
 * was closed.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

class DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "Executable database was closed. Can't execute SQLTransaction($name)"
    }
}
