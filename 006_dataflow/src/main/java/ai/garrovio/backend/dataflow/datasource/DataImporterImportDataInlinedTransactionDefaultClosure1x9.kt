/*
 * Supplies text saying the named SQL transaction failed with an SQLException and will be retried,
 * with the exception's message.
 */
package ai.garrovio.backend.dataflow.datasource

import java.sql.SQLException

class DataImporterImportDataInlinedTransactionDefaultClosure1x9(
    private val name: String,
    private val e: SQLException,
) :  () -> Any? {
    override fun invoke() = "SQLTransaction($name) failed, retry: ${e.message}"
}
