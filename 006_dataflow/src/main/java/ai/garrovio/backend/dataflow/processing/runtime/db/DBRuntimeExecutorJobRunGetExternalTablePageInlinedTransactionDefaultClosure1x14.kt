/*
 * Supplies, on demand, the message that the named SQL transaction failed with an exception it
 * cannot handle and is aborting.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

class DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure1x14(
    private val name: String,
    private val e: java.lang.Exception
) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
