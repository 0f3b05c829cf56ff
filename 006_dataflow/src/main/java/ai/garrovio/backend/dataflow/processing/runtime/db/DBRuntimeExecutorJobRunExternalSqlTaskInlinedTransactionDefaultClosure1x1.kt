/*
 * Supplies a message, naming the transaction, saying the executable database was closed before
 * execution.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

internal class DBRuntimeExecutorJobRunExternalSqlTaskInlinedTransactionDefaultClosure1x1(private val name: String) : Function0<Any> {
    override fun invoke(): Any = "Executable database was closed. Can't execute SQLTransaction($name)"
}
