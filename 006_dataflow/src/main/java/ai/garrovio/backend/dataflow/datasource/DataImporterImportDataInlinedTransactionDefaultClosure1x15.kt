/*
 * Supplies text saying the named SQL transaction is closing its statements and connection.
 */
package ai.garrovio.backend.dataflow.datasource

class DataImporterImportDataInlinedTransactionDefaultClosure1x15(
    private val name: String,
    ) :  () -> Any? {
    override fun invoke() = "SQLTransaction($name): close statements and connection"
}
