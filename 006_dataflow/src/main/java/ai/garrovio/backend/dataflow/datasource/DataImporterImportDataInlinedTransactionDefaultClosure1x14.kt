/*
 * Supplies, on each call, text saying the named SQL transaction failed and is aborted, with the
 * exception's message.
 */
package ai.garrovio.backend.dataflow.datasource

class DataImporterImportDataInlinedTransactionDefaultClosure1x14(
    private val name: String,
    private val e: Exception,
) :  () -> Any? {
    override fun invoke() = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}
