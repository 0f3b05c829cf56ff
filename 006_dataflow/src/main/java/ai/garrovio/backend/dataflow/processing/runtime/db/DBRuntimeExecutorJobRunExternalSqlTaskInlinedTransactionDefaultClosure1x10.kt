/*
 * Supplies the message, naming the transaction, for closing its statements and connection.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x10(private val name: String) : Function0<Any> {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}
