/*
 * Returns the message that a named transaction is closing its statements.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x16(private val name: String) : () -> Any {

  override fun invoke(): Any {
    return "SQLTransaction($name): close statements"
  }
}
