/*
 * Builds the abort message for an unhandled transaction failure, including the exception's
 * message, which may print as null.
 */
package ai.garrovio.backend.dataflow.processing.design.db

internal class DBDesignExecutorExecuteNativeSqlInlinedTransactionDefaultClosure1x14(private val name: String, private val e: Exception) :
    () -> Any {
    override fun invoke(): String = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
