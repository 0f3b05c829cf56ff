/*
 * Supplies the abort message for a failed SQL transaction, with the transaction name and exception
 * message.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x14(
    private val name: String,
    private val e: Exception
) : Function0<Any> {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
    }
}
