/*
 * Returns the message that a named transaction is starting, together with its repetition count.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) :
  () -> Any {

  override fun invoke(): Any {
    return "SQLTransaction($name) start, repetitions: $repetitions"
  }
}
