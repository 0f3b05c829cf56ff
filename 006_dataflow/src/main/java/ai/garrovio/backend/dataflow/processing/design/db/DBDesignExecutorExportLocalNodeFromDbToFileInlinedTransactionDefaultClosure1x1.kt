/*
 * Returns the message that a named transaction cannot run because its database is closed.
 */
package ai.garrovio.backend.dataflow.processing.design.db

class DBDesignExecutorExportLocalNodeFromDbToFileInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {

  override fun invoke(): Any {
    return "Executable database was closed. Can't execute SQLTransaction($name)"
  }
}
