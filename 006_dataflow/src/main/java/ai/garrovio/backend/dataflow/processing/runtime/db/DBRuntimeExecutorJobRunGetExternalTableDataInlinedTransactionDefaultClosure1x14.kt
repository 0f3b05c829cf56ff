/*
 * Lazily builds the abort message for a failed transaction, ending with the exception's message.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunGetExternalTableDataInlinedTransactionDefaultClosure1x14(
    private val name: String,
    private val e: Exception
) : () -> Any {
    /**
     * If the exception has no message, the text ends with "abort: null".
     */
    override fun invoke(): Any = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
