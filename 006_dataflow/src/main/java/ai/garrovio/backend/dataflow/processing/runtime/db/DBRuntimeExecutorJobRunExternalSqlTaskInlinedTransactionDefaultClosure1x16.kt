/*
 * Supplies the message, naming the transaction, for closing only its statements.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x16(private val name: String) : Function0<Any> {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
