/*
 * Lazily builds the log message for a transaction that cannot run because its database was closed.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunExecuteImportsAndArtefactsInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke(): Any {
        return "Executable database was closed. Can't execute SQLTransaction($name)"
    }
}
