/*
 * Builds a message that the named transaction failed and aborted, appending the exception's
 * message, which may be null.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

class DatabaseCreatePhysicalTableInlinedTransactionDefaultClosure1x14(private val name: String, private val e: Exception) :
    () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
    }
}
