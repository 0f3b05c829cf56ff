/*
 * Builds the abort message for a transaction that keeps failing; the count shown is the stored
 * repetitions plus one, so 2 shows 3.
 */
package ai.garrovio.backend.dataflow.datasource

import java.util.concurrent.atomic.AtomicReference

class DataImporterImportDataInlinedTransactionDefaultClosure2(
  private val name: String,
  private val repetitions: AtomicReference<Int?>
) : () -> Any {

  override fun invoke(): Any {
    return "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
  }
}
